/*
 * A typed message about one device with named string parameters, to be queued for the app server.
 */
package com.weldenor.gdserver.rest.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Message queued for the app server.
 */
@Getter @ToString
public class Message {

    public enum Type {
        CONNECTED, DISCONNECTED, LOGS, UPNP_STATUS, REST_PROXY_REQUEST
    }

    public enum Param {
        PUBLIC_IP_ADDRESS, LOCAL_IP_ADDRESS, REST_URL, REGISTERED, REASON, VALUE, REST_PROXY_ID, REST_PROXY_REQUEST
    }

    private Type type;
    private String mac;
    /**
     * The map is keyed by enum; setting a param again replaces its value, and getParam returns
     * null for a param that was never set.
     */
    private Map<Param, String> params = new HashMap<>();

    public Message(Type type, String mac) {
        this.type = type;
        this.mac = mac;
    }

    public void setParam(Param param, String value) {
        params.put(param, value);
    }

    public String getParam(Param param) {
        return params.get(param);
    }
}
