/*
 * Record of a blocked device: its identity, public address, how many times and when it was
 * blocked, and the server.
 */
package com.weldenor.gdserver.rest.model;

import java.util.Date;

import lombok.Data;

/**
 * The block period is in minutes.
 */
@Data
public class BlockedDevice {
    private String mac;
    private String serialNumber;
    private String publicIp;
    private int blockCount;
    private Date blockDate;
    private Long blockPeriod;
    private String serverUrl;
}
