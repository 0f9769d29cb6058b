package com.weldenor.gdserver.db.dao;

import java.sql.SQLException;

/**
 * Unchecked wrapper of a failed SQL statement.
 */
public class SqlError extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public SqlError(SQLException cause)
	{
		super(cause.getMessage(), cause);
	}
}
