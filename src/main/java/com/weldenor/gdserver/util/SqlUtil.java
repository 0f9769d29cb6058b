package com.weldenor.gdserver.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class SqlUtil {

	/**
	 * Closes whichever of the three is not null, ignoring failures.
	 */
	public static void close(ResultSet rs, Statement statement, Connection connection) {
		for (AutoCloseable closeable : new AutoCloseable[] { rs, statement, connection }) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
