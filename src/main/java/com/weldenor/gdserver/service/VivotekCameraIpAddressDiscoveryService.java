package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.util.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

/**
 * Finds the IP address of the Vivotek camera with a given MAC in a gateway's network.
 */
@Service("vivotekCameraIpAddressDiscoveryService")
public class VivotekCameraIpAddressDiscoveryService {

	private ServiceFactory serviceFactory;

	@Autowired
	@Required
	public void setServiceFactory(ServiceFactory serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	/**
	 * @return the camera's IP address, null when no camera found has that MAC
	 */
	public String getCameraIpAddress(String deviceId, String mac) {
		String formattedMac = Utils.formatMacAddress(mac);
		for (DiscoveredLanDevice device : serviceFactory.getVivotekCameraDiscoveryService().discover(deviceId)) {
			if (device.getMac().equals(formattedMac)) {
				return device.getIp();
			}
		}
		return null;
	}
}
