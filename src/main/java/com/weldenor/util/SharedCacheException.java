package com.weldenor.util;

/**
 * A shared cache request that failed, with its reason.
 */
public class SharedCacheException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode { CACHE_NOT_FOUND, ERROR }

    private ErrorCode errorCode;

    public SharedCacheException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
