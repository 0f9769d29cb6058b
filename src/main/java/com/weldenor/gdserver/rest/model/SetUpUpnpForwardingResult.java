/*
 * Plain Lombok data holder describing the outcome of one UPnP port forwarding set-up.
 */
package com.weldenor.gdserver.rest.model;

import lombok.Data;

@Data
public class SetUpUpnpForwardingResult {
    private int upnpPort;
    private UpnpForwardingState state;
    private int statusCode;
    private String reason;
    private String publicIp;
}
