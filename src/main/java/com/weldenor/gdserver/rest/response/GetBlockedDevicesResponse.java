/*
 * Response listing blocked devices: the generic ERROR code on failure, or the device list with the
 * default SUCCESS status.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.BlockedDevice;

import java.util.List;

import lombok.Getter;

@Getter
public class GetBlockedDevicesResponse extends Response {

    public enum ErrorCode {
        ERROR
    }

    private List<BlockedDevice> devices;

    public GetBlockedDevicesResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public GetBlockedDevicesResponse(List<BlockedDevice> devices) {
        this.devices = devices;
    }
}
