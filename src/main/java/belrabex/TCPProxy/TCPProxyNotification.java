package belrabex.TCPProxy;

/**
 * Observer of a TCPProxyApp's listener and its clients.
 */
public interface TCPProxyNotification {

    void serverStarted();

    void clientConnected(String address);

    void clientDisconnected(String address);

    void connectionAccepted(String dstAddress);

    void error();

    void closed();

    void deviceDisconnected();
}
