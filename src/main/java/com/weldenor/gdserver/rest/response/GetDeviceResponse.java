/*
 * Response for looking up a device: a missing-id failure, a bare status, a REDIRECT carrying
 * another node's URL, or the device with default SUCCESS.
 */
package com.weldenor.gdserver.rest.response;

import lombok.Getter;

@Getter
public class GetDeviceResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID
    }

    private GatewayDevice device;

    public GetDeviceResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public GetDeviceResponse(Status status) {
        super(status);
    }

    public GetDeviceResponse(String serverUrl) {
        super(serverUrl);
    }

    public GetDeviceResponse(GatewayDevice device) {
        this.device = device;
    }
}
