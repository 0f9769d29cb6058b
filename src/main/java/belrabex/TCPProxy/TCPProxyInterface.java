package belrabex.TCPProxy;

import belrabex.GDErrorCode;

/**
 * A TCP connection opened on behalf of a device (through it, or directly from this server).
 */
public interface TCPProxyInterface {

    /**
     * @return the session id, 0 when no connection could be started
     */
    long connect(String deviceId, String dstAddress, int dstPort, TCPProxyResponseInterface responseHandler);

    GDErrorCode send(long sessionId, byte[] data);

    GDErrorCode disconnect(long sessionId);
}
