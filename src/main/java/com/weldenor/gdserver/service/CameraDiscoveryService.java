package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import java.util.List;

/**
 * Finds cameras in a gateway's local network.
 */
public interface CameraDiscoveryService {

	List<DiscoveredLanDevice> discover(String gatewayClientMac);

}
