/*
 * Serializable record of a gateway device's addresses, version numbers, type and connection state;
 * Lombok's @Data generates its accessors, equals, hashCode and toString, and @XmlRootElement lets
 * JAXB marshal it.
 */
package com.weldenor.gdserver;

import belrabex.GatewayDevice;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement
public class GatewayDeviceResponse {

    private String mac;
    private String publicIpAddress;
    private String reportedIpAddress;
    private String localIpAddress;
    private Integer versionMajor;
    private Integer versionMinor;
    private Integer buildNo;
    private Integer deviceType;
    private Long lastAlive;
    private Date connectedDate;
    private byte supportedServices=0;
    private boolean encryptedControlConnection;

    /**
     * JAXB needs this public no-argument constructor.
     */
    public GatewayDeviceResponse() {}

    public GatewayDeviceResponse(GatewayDevice device) {
    }

}
