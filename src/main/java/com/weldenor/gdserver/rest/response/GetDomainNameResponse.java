/*
 * Response for fetching a domain name: failure when no name is given, a bare status, or a status
 * together with the found domain name.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.DomainName;

import lombok.Getter;

@Getter
public class GetDomainNameResponse extends Response {

    public enum ErrorCode {
        NO_NAME
    }

    private DomainName domainName;

    public GetDomainNameResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public GetDomainNameResponse(Status status) {
        super(status);
    }

    public GetDomainNameResponse(Status status, DomainName domainName) {
        super(status);
        this.domainName = domainName;
    }
}
