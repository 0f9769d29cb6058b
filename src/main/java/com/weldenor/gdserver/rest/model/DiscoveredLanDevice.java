/*
 * A device found on the LAN, by MAC, IP and name; the three-argument constructor leaves port at 0.
 */
package com.weldenor.gdserver.rest.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data @NoArgsConstructor
public class DiscoveredLanDevice {
    private String mac;
    private String ip;
    private String name;
    private int port;

    public DiscoveredLanDevice(String mac, String ip, String name) {
        this.mac = mac;
        this.ip = ip;
        this.name = name;
    }
}
