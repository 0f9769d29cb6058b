/*
 * Response to starting UPnP port forwarding: failure with an error code, also carried by
 * SetUpForwardingException, or the forwarding state with default SUCCESS.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.UpnpForwardingState;

import lombok.Getter;

@Getter
public class SetUpUpnpForwardingResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, FORWARDING_DISABLED, DEVICE_NOT_CONNECTED
    }

    private UpnpForwardingState state;

    public SetUpUpnpForwardingResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public SetUpUpnpForwardingResponse(UpnpForwardingState state) {
        this.state = state;
    }
}
