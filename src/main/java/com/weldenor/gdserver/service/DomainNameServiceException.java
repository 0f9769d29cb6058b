/*
 * Checked exception for DomainNameService operations, offering the four standard constructors for
 * message, cause, both, or neither.
 */
package com.weldenor.gdserver.service;

public class DomainNameServiceException extends Exception {

	private static final long serialVersionUID = -9071642193168789053L;

	public DomainNameServiceException() {
		super();
	}

	public DomainNameServiceException(String message) {
		super(message);
	}

	public DomainNameServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public DomainNameServiceException(Throwable cause) {
		super(cause);
	}
	
}
