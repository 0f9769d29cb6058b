/*
 * Declares how port forwarding is set up for a device by MAC, reported on and verified over a
 * gateway session.
 */
package com.weldenor.gdserver.service;

import belrabex.GatewayDevice;

public interface UpnpPortForwardingService {

	void setUpForwarding(final String mac, Integer upnpPort);

	void forwardingStatus(String mac, String localIp, int statusCode, boolean works);

	void verifyForwarding(GatewayDevice gatewayDevice, long sessionId, short port);

}
