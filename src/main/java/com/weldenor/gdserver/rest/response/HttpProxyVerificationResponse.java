package com.weldenor.gdserver.rest.response;

/**
 * Parsed by Gson from the app server's answer; callers read the public fields directly.
 */
public class HttpProxyVerificationResponse extends Response {

    public enum VerificationStatus {
        SUCCESS, FAILURE
    }

    public VerificationStatus verificationStatus;
    public String address;
    public short port;

    public HttpProxyVerificationResponse() {
    }

    public HttpProxyVerificationResponse(String address, short port) {
        this.verificationStatus = VerificationStatus.SUCCESS;
        this.address = address;
        this.port = port;
    }
}
