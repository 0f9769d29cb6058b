/*
 * Always a SUCCESS response, since its only constructor uses the default status, carrying the
 * server's version, build time, current time and time zone.
 */
package com.weldenor.gdserver.rest.response;

import lombok.Getter;

@Getter
public class GetVersionResponse extends Response {
    private String version;
    private String buildTime;
    private String serverTime;
    private String timeZone;

    public GetVersionResponse(String version, String buildTime, String serverTime, String timeZone) {
        this.version = version;
        this.buildTime = buildTime;
        this.serverTime = serverTime;
        this.timeZone = timeZone;
    }
}
