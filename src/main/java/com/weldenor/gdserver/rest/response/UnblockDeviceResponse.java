/*
 * Response to unblocking a device: failure with an error code, or an explicitly given status.
 */
package com.weldenor.gdserver.rest.response;

public class UnblockDeviceResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, UNBLOCKED, ERROR
    }

    public UnblockDeviceResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public UnblockDeviceResponse(Status status) {
        super(status);
    }
}
