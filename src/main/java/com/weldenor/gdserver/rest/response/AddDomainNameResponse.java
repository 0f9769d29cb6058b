/*
 * Response for adding a domain name: failure with a missing-field error code, or a given status.
 */
package com.weldenor.gdserver.rest.response;

public class AddDomainNameResponse extends Response {

    public enum ErrorCode {
        NO_NAME, NO_MAC, NO_TYPE
    }

    public AddDomainNameResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public AddDomainNameResponse(Status status) {
        super(status);
    }
}
