/*
 * Plugs VIVOTEK values into SsdpCameraDiscoveryService: the manufacturer name, the XML tag to read
 * the MAC from and the basic UPnP device type. Being prototype-scoped, each lookup from the
 * container yields a new instance.
 */
package com.weldenor.gdserver.service;

import belrabex.UDPProxy.UDPProxyInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Finds VIVOTEK cameras by SSDP; the camera's MAC is its serialNumber.
 */
@Service("vivotekCameraDiscoveryService")
@Scope("prototype")
public class VivotekCameraDiscoveryService extends SsdpCameraDiscoveryService {

	/**
	 * Injected by Spring and handed straight to the base class.
	 */
	@Autowired
	public VivotekCameraDiscoveryService(UDPProxyInterface udpProxy) {
		super(udpProxy);
	}

	@Override
	protected String getXmlTagNameWithMacAddress() {
		return "serialNumber";
	}

	@Override
	protected String getManufacturer() {
		return "VIVOTEK";
	}

	@Override
	protected String getUpnpDeviceTypeSchema() {
		return UPNP_SCHEMA_DEVICE_TYPE_BASIC;
	}
}
