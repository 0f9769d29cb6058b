package com.weldenor.gdserver.rest.response;

/**
 * On success the device's node URL is in serverUrl and the status stays SUCCESS.
 */
public class GetDeviceServerUrlResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID
    }

    public GetDeviceServerUrlResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public GetDeviceServerUrlResponse(Status status) {
        super(status);
    }

    public GetDeviceServerUrlResponse(String serverUrl) {
        super(Status.SUCCESS, null, serverUrl);
    }
}
