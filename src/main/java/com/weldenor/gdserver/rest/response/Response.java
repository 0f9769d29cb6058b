package com.weldenor.gdserver.rest.response;

import lombok.Getter;
import lombok.ToString;

/**
 * Base of all REST responses. The error code is kept as the enum constant's name, so Gson and
 * Jackson both write it as text.
 */
@Getter @ToString
public class Response {

    public enum Status {
        SUCCESS, FAILURE, REDIRECT, CLUSTER_NOT_CONNECTED
    }

    private Status status;
    private String errorCode;
    private String serverUrl;

    public Response() {
        this(Status.SUCCESS);
    }

    public Response(Status status) {
        this(status, null, null);
    }

    public Response(String serverUrl) {
        this(Status.REDIRECT, null, serverUrl);
    }

    protected Response(Enum<?> errorCode) {
        this(Status.FAILURE, errorCode, null);
    }

    protected Response(Status status, Enum<?> errorCode, String serverUrl) {
        this.status = status;
        this.errorCode = errorCode == null ? null : errorCode.name();
        this.serverUrl = serverUrl;
    }
}
