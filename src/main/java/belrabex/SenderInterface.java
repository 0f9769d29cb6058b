package belrabex;

/**
 * Receiver of the frames a device sends on the sessions it owns.
 */
public interface SenderInterface {

    void receivedData(String deviceId, int tag, long sessionId, byte[] data);

    void deviceDisconnected(String deviceId);
}
