package com.weldenor.gdserver.rest.model;

import java.util.Map;

import lombok.Data;

/**
 * HTTP request to make through a device. The body is base64 and the timeout is in seconds.
 */
@Data
public class HttpCommand {

    public enum SendMethod {
        GET, POST
    }

    public enum ConnectionType {
        TCP_CLIENT, TCP_PROXY
    }

    private SendMethod method;
    private ConnectionType connectionType;
    private String url;
    private Map<String, String> headers;
    private String body;
    private Integer timeout;
}
