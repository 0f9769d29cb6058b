/*
 * Response to counting a shared cache's entries: a cache error code, or the count with the default
 * SUCCESS status.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.util.SharedCacheException;

import lombok.Getter;

@Getter
public class CountCacheEntriesResponse extends Response {
    private int count;

    public CountCacheEntriesResponse(SharedCacheException.ErrorCode errorCode) {
        super(errorCode);
    }

    public CountCacheEntriesResponse(int count) {
        this.count = count;
    }
}
