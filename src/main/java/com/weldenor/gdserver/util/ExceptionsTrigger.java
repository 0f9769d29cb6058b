/*
 * Guard helpers that throw the caller's prebuilt exception when a value is null or, by
 * Utils.isBlank, blank.
 */
package com.weldenor.gdserver.util;

public class ExceptionsTrigger {

	public static void throwIfNull(Object value, RuntimeException exception) {
		if (value == null) {
			throw exception;
		}
	}

	public static void throwIfBlank(String value, RuntimeException exception) {
		if (Utils.isBlank(value)) {
			throw exception;
		}
	}
}
