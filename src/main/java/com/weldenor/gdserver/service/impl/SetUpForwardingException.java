/*
 * Unchecked exception carrying one SetUpUpnpForwardingResponse error code, so a handler can turn
 * it straight into a failure response.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.rest.response.SetUpUpnpForwardingResponse;

/**
 * A port forwarding request that cannot be started.
 */
public class SetUpForwardingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final SetUpUpnpForwardingResponse.ErrorCode errorCode;

	public SetUpForwardingException(SetUpUpnpForwardingResponse.ErrorCode errorCode) {
		// The code's name doubles as the message; a null code throws NullPointerException here.
		super(errorCode.name());
		this.errorCode = errorCode;
	}

	public SetUpUpnpForwardingResponse.ErrorCode getErrorCode() {
		return errorCode;
	}
}
