package belrabex.upnp;

/**
 * Told of the outcome of a port forwarding set-up.
 */
public interface UPnPAppCallback {

    void forwardingStatus(UPnPAppHandler handler, boolean works);
}
