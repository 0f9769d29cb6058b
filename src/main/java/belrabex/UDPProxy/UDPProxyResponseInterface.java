package belrabex.UDPProxy;

/**
 * Datagrams that reach a device's UDP proxy session.
 */
public interface UDPProxyResponseInterface {

    void received(int srcAddress, int srcPort, byte[] data);

    void deviceDisconnected(long sessionId);
}
