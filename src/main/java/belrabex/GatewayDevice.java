/*
 * Holds what the server keeps for one connected gateway device: its addresses, firmware version,
 * type, last-alive time, UPnP port-check settings, key material and the sessions opened on it. The
 * constructor records the connect time and marks the device alive, and updateAlive refreshes that
 * time later. Supported services are a bit field read by bit position through the ServiceType
 * ordinals. Devices reporting version 3.5 or lower get a fixed default set in place of the byte
 * they report. disconnect tells the sender of each session that has one, then empties the list.
 */
package belrabex;

import java.util.ArrayList;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

public class GatewayDevice
{
    public String mac;
    public String publicIpAddress;
    public String reportedIpAddress;
    public String localIpAddress = null; //Gateway might not send that and then it will be null
    public final byte versionMajor,versionMinor;
    public short buildNo;
    public byte deviceType, deviceHash;
    public long lastAlive;
    public Date connectedDate;

    /**
     * Guarded by its own monitor in disconnect, which notifies senders and clears the list under
     * that lock.
     */
    ArrayList<Session> sessions = new ArrayList<Session>();

    /**
     * Each constant's ordinal is its bit position in supportedServices (NAS bit 0, Gateway bit 1,
     * UpnpIgd bit 4, UpnpPortForwardingLocal bit 7), so reordering or inserting constants changes
     * how every stored byte is read.
     */
    private static enum ServiceType { NAS, Gateway, Embedded, Stargate, UpnpIgd, Starlite, GDTSAddress, UpnpPortForwardingLocal};
    /**
     * Bit 7 is the sign bit of the byte, but getServiceField masks after shifting, so (byte)0x80
     * >> 7 gives -1, and -1 & 1 gives 1, which still reads as set.
     */
    private byte supportedServices = 0;
    private short upnpPort = 15800; //default port
    private boolean upnpOldPort = false;
    /**
     * Milliseconds since the epoch, starting at object creation until setUpnpLastCheck replaces
     * it.
     */
    private long upnpLastCheck = System.currentTimeMillis();
    public boolean encryptedControlConnection = false;
    private boolean upnpFirstPort = true;

    // MobileDetect TCP-based connection:
    byte[] PublicKey = new byte[32];
    byte[] sharedSecretKey = new byte[32];
    SecretKeySpec secretKey = null;
    private String serialNumber;
    /**
     * Determines if this device uses MAC to identify device session, or generated id assigned during handshake.
     */
    private boolean macAsId = true;


    /**
     * With version 0.0 the services byte is ignored, so a stub reports NAS, Gateway and UpnpIgd
     * through the 0x13 default.
     */
    static GatewayDevice createStub(){
        return new GatewayDevice("", "", "");
    }

    public GatewayDevice( String mac, String publicIpAddress, String localIpAddress )
    {
        // Passes a null serial number, so getSerialNumber returns null until setSerialNumber is
        // called.
        this( mac, publicIpAddress, localIpAddress, (byte)0, (byte)0, (short)0, (byte)0, (byte)0, (byte)0, null );
    }

    public GatewayDevice( String mac,
                          String publicIpAddress,
                          String localIpAddress,
                          byte versionMajor,
                          byte versionMinor,
                          short buildNo,
                          byte deviceType,
                          byte deviceHash,
                          byte supportedServices,
                          String serialNumber )
    {
        this.mac = mac;
        this.publicIpAddress = publicIpAddress;
        this.localIpAddress = localIpAddress;

        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.buildNo = buildNo;
        this.deviceType = deviceType;
        this.deviceHash = deviceHash;
        this.connectedDate = new Date();
        this.serialNumber = serialNumber;
        // Example: version 3.6 or 4.0 keeps the reported byte, while 3.5 or 2.9 gets 0x13, which
        // is binary 10011, so bits 0, 1 and 4 are set.
        if( versionMajor > 3 ||
                ( versionMajor == 3 && versionMinor > 5 ) )
            this.supportedServices = supportedServices;
        else
            this.supportedServices = 0x13; // UpnpIgd, Gateway, NAS

        updateAlive();
    }

    public synchronized void updateAlive()
    {
        lastAlive = System.currentTimeMillis();
    }

    /**
     * Takes the device lock first and then the list lock, and calls deviceDisconnected with each
     * session's deviceId while holding both.
     */
    public synchronized void disconnect()
    {
        synchronized( sessions )
        {
            for( Session session : sessions )
            {
                if( session.sender != null )
                    session.sender.deviceDisconnected(session.deviceId);
            }
            sessions.clear();
        }
    }

    public boolean isGateway() { return getServiceField(ServiceType.Gateway); }

    private boolean getServiceField( ServiceType serviceType )
    {
        // Example with 0x13: shifting by 4 gives 1, and 1 & 1 is 1, so hasUpnpIgd is true;
        // shifting by 2 gives 4, and 4 & 1 is 0, so isEmbedded is false.
        return ((supportedServices >> serviceType.ordinal()) & 0x01) == 1;
    }

    public boolean isEmbedded()
    {
        return getServiceField( ServiceType.Embedded );
    }

    public boolean isNAS()
    {
        return getServiceField( ServiceType.NAS );
    }

    public boolean isStargate()
    {
        return getServiceField( ServiceType.Stargate );
    }

    public boolean hasUpnpIgd()
    {
        return getServiceField( ServiceType.UpnpIgd );
    }
    public boolean isUpnpPortForwardingLocal(){
        return getServiceField ( ServiceType.UpnpPortForwardingLocal );
    }

    public String getMac() {
        return mac;
    }

    public String getPublicIpAddress() {
        return publicIpAddress;
    }

    public String getLocalIpAddress() {
        return localIpAddress;
    }

    public void setLocalIpAddress(String localIpAddress) {
        this.localIpAddress = localIpAddress;
    }

    /**
     * The byte widens to int with its sign, so a stored (byte)0xC8 comes back as -56, not 200.
     */
    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public int getBuildNo() {
        return buildNo;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public long getLastAlive(){
        return lastAlive;
    }

    public Date getConnectedDate(){
        return connectedDate;
    }

    public boolean isEncryptedControlConnection() {
        return encryptedControlConnection;
    }

    public short getUpnpPort() {
        return upnpPort;
    }

    public void setUpnpPort(short upnpPort) {
        this.upnpPort = upnpPort;
    }

    public boolean isUpnpOldPort(){
        return upnpOldPort;
    }

    public void setUpnpOldPort(boolean upnpOldPort) {
        this.upnpOldPort = upnpOldPort;
    }

    public long getUpnpLastCheck() {
        return upnpLastCheck;
    }

    public void setUpnpLastCheck(long upnpLastCheck) {
        this.upnpLastCheck = upnpLastCheck;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
    public void setSerialNumber(String serialNumber){
        this.serialNumber = serialNumber;
    }

    /**
     * True unless setUsesMacAsId changes it.
     */
    public boolean usesMacAsId() {
        return macAsId;
    }

    public void setUsesMacAsId(boolean value) {
        macAsId = value;
    }
    
    public boolean isStarlite() {
    	return getServiceField( ServiceType.Starlite );
    }

    public void setUpnpFirstPort(boolean upnpFirstPort) {
        this.upnpFirstPort = upnpFirstPort;
    }

    public boolean isUpnpFirstPort() {
        return upnpFirstPort;
    }
}
