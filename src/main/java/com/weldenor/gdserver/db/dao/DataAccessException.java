package com.weldenor.gdserver.db.dao;

/**
 * Data found in a state the DAO does not accept.
 */
public class DataAccessException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public enum ErrorCode { TOO_MANY_ENTITIES_FOUND }

	private final ErrorCode errorCode;

	public DataAccessException(ErrorCode errorCode)
	{
		super(errorCode.name());
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode()
	{
		return errorCode;
	}
}
