package belrabex;

/**
 * Told of the devices' connections, disconnections, logs and keepalives.
 */
public interface GatewayDeviceConnectionListener {

    void connected(String mac, String publicIpAddress, String localIpAddress, String serialNumber, String restUrl);

    void disconnected(String mac, String publicIpAddress, String serialNumber, String reason, String restUrl);

    void receivedLogs(String mac, String logs);

    void keepAliveReceived(String mac);
}
