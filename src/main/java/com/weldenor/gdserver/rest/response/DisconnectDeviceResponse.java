/*
 * Response to disconnecting a device: failure with an error code, or the no-argument success.
 */
package com.weldenor.gdserver.rest.response;

public class DisconnectDeviceResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NOT_CONNECTED, ERROR
    }

    public DisconnectDeviceResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public DisconnectDeviceResponse() {
    }
}
