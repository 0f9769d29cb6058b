/*
 * Response to creating a TCP proxy: a missing-input error code, or the local port with the default
 * SUCCESS status.
 */
package com.weldenor.gdserver.rest.response;

import lombok.Getter;

@Getter
public class CreateTcpProxyResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_LOCAL_PORT, NO_DST_ADDRESS, NO_DST_PORT
    }

    private int localPort;

    public CreateTcpProxyResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public CreateTcpProxyResponse(int localPort) {
        this.localPort = localPort;
    }
}
