package com.weldenor.gdserver.rest.model;

import java.util.Map;

import lombok.Data;

/**
 * Message received from the app server; params are keyed by the Param names.
 */
@Data
public class BatchMessage {

    public enum Type {
        REGISTERED, DOMAIN_NAME, SET_UP_UPNP, REST_PROXY_RESPONSE
    }

    public enum Param {
        VALUE, NAME, ADDRESS_TYPE, PORT, REST_PROXY_ID, REST_PROXY_RESPONSE_BODY
    }

    private String messageId;
    private Type type;
    private String mac;
    private Map<String, String> params;

    public String getParam(Param param) {
        return params == null ? null : params.get(param.name());
    }
}
