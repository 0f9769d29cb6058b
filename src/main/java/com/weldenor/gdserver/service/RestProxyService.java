/*
 * sendRequest sends a request string with a short signature for a device; handleResponse takes a
 * response string and may throw RestProxyException.
 */
package com.weldenor.gdserver.service;

import belrabex.GatewayDeviceConnection;

public interface RestProxyService {

    void sendRequest(String deviceId, short signature, String request, GatewayDeviceConnection deviceConnection);
    void handleResponse(String deviceId, Short signature, String response) throws RestProxyException;
}
