package belrabex.TCPProxy;

/**
 * Events of a connection made through a TCPProxyInterface.
 */
public interface TCPProxyResponseInterface {

    void received(long sessionId, byte[] data);

    void accepted(long sessionId);

    void error(long sessionId);

    void closed(long sessionId);

    void deviceDisconnected(long sessionId);
}
