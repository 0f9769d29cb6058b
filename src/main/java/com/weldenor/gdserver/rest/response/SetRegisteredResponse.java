/*
 * Response to setting a device's registered status: failure with one of the error codes, or the
 * no-argument success.
 */
package com.weldenor.gdserver.rest.response;

public class SetRegisteredResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_REGISTERED_STATUS, DEVICE_NOT_CONNECTED, SESSION_NOT_FOUND, REGISTERED_UPDATE_NOT_NEEDED
    }

    public SetRegisteredResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public SetRegisteredResponse() {
    }
}
