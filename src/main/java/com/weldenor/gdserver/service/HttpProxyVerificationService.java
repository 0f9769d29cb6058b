package com.weldenor.gdserver.service;

import belrabex.GatewayDeviceConnection;

/**
 * Checks a session id a device was given and answers the device with tag 51.
 */
public interface HttpProxyVerificationService {

	void verify(String deviceId, long gcSessionId, String gcId, String ldId, String sessionId, GatewayDeviceConnection gatewayDeviceConnection);

}
