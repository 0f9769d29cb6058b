/*
 * Response with the number of connected devices, or failure with the single ERROR code.
 */
package com.weldenor.gdserver.rest.response;

import lombok.Getter;

@Getter
public class GetConnectedDevicesCountResponse extends Response {

    public enum ErrorCode {
        ERROR
    }

    private int count;

    public GetConnectedDevicesCountResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public GetConnectedDevicesCountResponse(int count) {
        this.count = count;
    }
}
