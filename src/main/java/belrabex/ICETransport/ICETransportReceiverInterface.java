package belrabex.ICETransport;

/**
 * Gets a device's ICE answer; null candidates mean the search failed.
 */
public interface ICETransportReceiverInterface {

    void received(int startPort, int endPort, String candidates);

    void deviceDisconnected();
}
