package belrabex;

import java.util.Collection;

/**
 * Interface for GatewayDeviceConnection which deals with communication to GateDER Devices
 */
public interface GatewayDeviceConnectionInterface {

    /**
     * Create new session for deviceId
     *
     * @param deviceId deviceId which should get an session
     * @param sender   Object which implements SenderInterface where the data is received back in case of session expire or is send to
     * @return Session Identifier using createSession (primary use to change of session sender)
     */
    long createSession(String deviceId, SenderInterface sender);

    /**
     * Destroys session with specific identifier (must exist)
     *
     * @param sessionId Session identifier (result of createSession method)
     */
    void destroySession(long sessionId);

    /**
     * Find device by device id
     *
     * @param deviceId
     */
    GatewayDevice findById(String deviceId);

    /**
     * Find device by sessionId
     *
     * @param sessionId
     */
    GatewayDevice findBySessionId(Long sessionId);

    /**
     * Sends message of specific type to sessionId
     *
     * @param messageType
     * @param sessionId
     * @param data
     * @return gives update on data sending
     */
    GDErrorCode send(int messageType, long sessionId, byte[] data);

    /**
     * Sends message of specific type to deviceId using a temporary session that is destroyed after data transfer to device
     *
     * @param messageType
     * @param deviceId
     * @param data
     * @return gives update on data sending
     */
    GDErrorCode sendSimple(int messageType, String deviceId, byte[] data);

        /**
     * Sends message of specific type with specific payload type to deviceId using a temporary session that is
     * destroyed after data transfer to device
     *
     * @param messageType
     * @param deviceId
     * @param sessionId
     * @param data
     */
    GDErrorCode sendSimple(int messageType, String deviceId, String sessionId, byte[] data);

    /**
     * Returns a GDErrorCode like the other send methods. Unlike the two sendSimple variants, this
     * method's contract names no temporary session.
     */
    GDErrorCode sendSimpleWithoutSession(int messageType, String deviceId, byte[] data);

    /**
     * Covers every device this connection knows, each one the same GatewayDevice that findById or
     * findBySessionId can return.
     */
    Collection<GatewayDevice> getAllDevices();
}
