/*
 * Response to forcing a device upgrade: failure with an error code, or an explicitly given status.
 */
package com.weldenor.gdserver.rest.response;

public class ForceUpgradeResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, DEVICE_NOT_CONNECTED
    }

    public ForceUpgradeResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public ForceUpgradeResponse(Status status) {
        super(status);
    }
}
