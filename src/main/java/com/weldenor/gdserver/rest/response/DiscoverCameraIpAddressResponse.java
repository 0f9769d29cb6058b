package com.weldenor.gdserver.rest.response;

import lombok.Getter;

/**
 * A null ip means the camera was not found and gives a FAILURE with NOT_FOUND.
 */
@Getter
public class DiscoverCameraIpAddressResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_MAC, NOT_FOUND
    }

    private String ip;

    public DiscoverCameraIpAddressResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public DiscoverCameraIpAddressResponse(String ip) {
        super(ip == null ? Status.FAILURE : Status.SUCCESS, ip == null ? ErrorCode.NOT_FOUND : null, null);
        this.ip = ip;
    }
}
