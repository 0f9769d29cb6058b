/*
 * Response to removing a domain name: failure when no name is given, or an explicit status.
 */
package com.weldenor.gdserver.rest.response;

public class RemoveDomainNameResponse extends Response {

    public enum ErrorCode {
        NO_NAME
    }

    public RemoveDomainNameResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public RemoveDomainNameResponse(Status status) {
        super(status);
    }
}
