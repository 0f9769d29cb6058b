/*
 * Response to a LAN discovery request: either an error code passed to the base Response, or the
 * list of devices that were found.
 */
package com.weldenor.gdserver.rest.model;

import com.weldenor.gdserver.rest.response.Response;

import java.util.List;

import lombok.Getter;

@Getter
public class DiscoverDeviceResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_MAKE, INVALID_MAKE, ERROR
    }

    private List<DiscoveredLanDevice> devices;

    public DiscoverDeviceResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public DiscoverDeviceResponse(List<DiscoveredLanDevice> devices) {
        this.devices = devices;
    }
}
