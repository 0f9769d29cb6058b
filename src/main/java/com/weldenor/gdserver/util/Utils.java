/*
 * Static helpers for blank checks, MAC address normalisation, null-rejecting string equality, and
 * copying a belrabex GatewayDevice into the REST response GatewayDevice.
 */
package com.weldenor.gdserver.util;

import com.weldenor.gdserver.rest.response.GatewayDevice;

public class Utils {
	public static boolean isBlank(String text) {
		// True for null, empty or whitespace-only text.
		return text == null || text.trim().isEmpty();
	}
	
	public static String formatMacAddress(String mac) {
		if (isBlank(mac)) {
			return null;
		}
		
		// Only colons and hyphens are removed; for example, 00-1a-2b-3c-4d-5e becomes
		// 00:1A:2B:3C:4D:5E. Dots stay, so 001a.2b3c.4d5e keeps 14 characters and yields null.
		mac = mac.replaceAll("[:-]", "");
		
		// Only the length is checked, not whether the characters are hexadecimal digits.
		if (mac.length() != 12) {
			return null;
		}
		
		StringBuilder formattedMac = new StringBuilder();
		
		formattedMac.append(mac.substring(0, 2)).append(":");
		formattedMac.append(mac.substring(2, 4)).append(":");
		formattedMac.append(mac.substring(4, 6)).append(":");
		formattedMac.append(mac.substring(6, 8)).append(":");
		formattedMac.append(mac.substring(8, 10)).append(":");
		formattedMac.append(mac.substring(10, 12));
		
		return formattedMac.toString().toUpperCase();
	}
	
	public static boolean equalsAndNotNull(String a, String b) {
		// Two nulls count as unequal, unlike Objects.equals.
		return a != null && b != null && a.equals(b);
	}
	
	public static GatewayDevice toModel(belrabex.GatewayDevice device) {
		// A null device yields null; otherwise each value read from the device is set on a new
		// model.
		if (device == null) {
			return null;
		}
		
		GatewayDevice model = new GatewayDevice();
		
		model.setMac(device.getMac());
		model.setPublicIpAddress(device.getPublicIpAddress());
		model.setLocalIpAddress(device.getLocalIpAddress());
		model.setVersionMajor(device.getVersionMajor());
		model.setVersionMinor(device.getVersionMinor());
		model.setBuildNo(device.getBuildNo());
		model.setDeviceType(device.getDeviceType());
		model.setLastAlive(device.getLastAlive());
		model.setConnectedDate(device.getConnectedDate());
		model.setEncryptedControlConnection(device.isEncryptedControlConnection());
		model.setGateway(device.isGateway());
		model.setEmbedded(device.isEmbedded());
		model.setNas(device.isNAS());
		model.setStargate(device.isStargate());
		model.setStarlite(device.isStarlite());
		model.setUpnpPortForwardingLocal(device.isUpnpPortForwardingLocal());
		model.setUpnpPort(device.getUpnpPort());
		model.setSerialNumber(device.getSerialNumber());
		
		return model;
	}

}
