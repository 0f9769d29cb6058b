/*
 * Response to running a command on a device: an input error code, a bare status, or a status with
 * the command's output and status code.
 */
package com.weldenor.gdserver.rest.response;

import lombok.Getter;

@Getter
public class ExecuteCommandResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_COMMAND
    }

    private CommandResult result;

    public ExecuteCommandResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public ExecuteCommandResponse(Status status) {
        super(status);
    }

    public ExecuteCommandResponse(Status status, CommandResult result) {
        super(status);
        this.result = result;
    }
}
