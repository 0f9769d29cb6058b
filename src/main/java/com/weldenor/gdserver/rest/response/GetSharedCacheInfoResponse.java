/*
 * Response carrying SharedCacheInfo from the shared cache, or failure with the ERROR code; success
 * uses the default SUCCESS status.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.SharedCacheInfo;

import lombok.Getter;

@Getter
public class GetSharedCacheInfoResponse extends Response {

    public enum ErrorCode {
        ERROR
    }

    private SharedCacheInfo info;

    public GetSharedCacheInfoResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public GetSharedCacheInfoResponse(SharedCacheInfo info) {
        this.info = info;
    }
}
