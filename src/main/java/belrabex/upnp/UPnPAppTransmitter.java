package belrabex.upnp;

/**
 * Carries a UPnP handler's frames to its device session.
 */
public interface UPnPAppTransmitter {

    class SendException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    void sendData(UPnPAppHandler handler, int tag, byte[] data) throws SendException;

    void closeSession();
}
