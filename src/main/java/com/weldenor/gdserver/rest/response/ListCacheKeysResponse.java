/*
 * Response listing a shared cache's keys as strings, or failure with a SharedCacheException error
 * code such as CACHE_NOT_FOUND.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.util.SharedCacheException;

import java.util.Set;

import lombok.Getter;

@Getter
public class ListCacheKeysResponse extends Response {
    private Set<String> keys;

    public ListCacheKeysResponse(SharedCacheException.ErrorCode errorCode) {
        super(errorCode);
    }

    public ListCacheKeysResponse(Set<String> keys) {
        this.keys = keys;
    }
}
