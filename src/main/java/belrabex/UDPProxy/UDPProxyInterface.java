package belrabex.UDPProxy;

import belrabex.GDErrorCode;

/**
 * UDP datagrams sent and received through a device.
 */
public interface UDPProxyInterface {

    long createSession(String deviceId, UDPProxyResponseInterface responseHandler);

    void bind(long sessionId, int port);

    GDErrorCode send(long sessionId, long address, int dstPort, byte[] payload);

    GDErrorCode close(long sessionId);
}
