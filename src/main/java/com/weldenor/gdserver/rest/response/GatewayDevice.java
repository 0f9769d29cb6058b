/*
 * Lombok data holder with a device's addresses, version numbers, type flags and UPnP settings;
 * Messages collects these alongside batched messages.
 */
package com.weldenor.gdserver.rest.response;

import java.util.Date;

import lombok.Data;

/**
 * REST view of a connected device, filled by Utils.toModel.
 */
@Data
public class GatewayDevice {
    private String mac;
    private String publicIpAddress;
    private String localIpAddress;
    private int versionMajor;
    private int versionMinor;
    private int buildNo;
    private int deviceType;
    private long lastAlive;
    private Date connectedDate;
    private boolean encryptedControlConnection;
    private boolean gateway;
    private boolean embedded;
    private boolean nas;
    private boolean stargate;
    private boolean starlite;
    private boolean upnpPortForwardingLocal;
    /**
     * A short holds only -32768 to 32767, so port numbers above 32767 can only be stored here as
     * negative values.
     */
    private short upnpPort;
    private String serialNumber;
}
