package com.weldenor.gdserver.service;

import belrabex.GatewayDevice;

public interface UpnpPortForwardingService {

	void setUpForwarding(final String mac, Integer desiredInternalPort);

	/**
	 * Here sessionId is a String, while verifyForwarding takes a long.
	 */
	void forwardingStatus(String mac, String sessionId, int internalPort, boolean success);

	void verifyForwarding(GatewayDevice gatewayDevice, long sessionId, short localSckId);

}
