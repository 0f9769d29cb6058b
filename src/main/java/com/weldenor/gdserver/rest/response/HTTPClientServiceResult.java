/*
 * Holds an HTTP status code, headers and raw body bytes; TestService reads the body through the
 * text accessor.
 */
package com.weldenor.gdserver.rest.response;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Result of an HTTP request made through a device.
 */
@Getter @AllArgsConstructor
public class HTTPClientServiceResult {
    private int statusCode;
    private Map<String, String> headers;
    private byte[] body;

    /**
     * Excluded from Jackson output, which still writes the raw body; decoding always assumes UTF-8
     * whatever the headers say.
     */
    @JsonIgnore
    public String getBodyAsText() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }
}
