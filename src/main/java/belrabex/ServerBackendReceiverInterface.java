/*
 * Callbacks for a device disconnecting, bytes received with their source address, and purging dead
 * devices.
 */
package belrabex;

import java.nio.ByteBuffer;

public interface ServerBackendReceiverInterface
{
    void deviceDisconnected(String deviceId);

    void receivedData( String ipAddress, String deviceId, ByteBuffer data );

    void purgeDeadDevices();
}
