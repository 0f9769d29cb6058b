/*
 * Checked exception carrying only a message, declared by RestProxyService.handleResponse.
 */
package com.weldenor.gdserver.service;

public class RestProxyException extends Exception {

	private static final long serialVersionUID = 2948531951975229641L;

	public RestProxyException(String message) {
		super(message);
	}
}
