/*
 * Response to an HTTP request run through a device: an error code for bad input or failure, or the
 * request result with default SUCCESS status.
 */
package com.weldenor.gdserver.rest.response;

import lombok.Getter;

@Getter
public class ExecuteHttpCommandResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_COMMAND, NO_METHOD, NO_CONNECTION_TYPE, NO_URL, NO_BODY, MALFORMED_URL, ERROR
    }

    private HTTPClientServiceResult result;

    public ExecuteHttpCommandResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public ExecuteHttpCommandResponse(HTTPClientServiceResult result) {
        this.result = result;
    }
}
