/*
 * Holds one device session: public and local IP addresses, a server URL, registered and connected
 * flags, and a serial number. The addresses and the URL are stored packed in byte arrays and
 * converted through Utility on every set and get, so the getters rebuild strings instead of
 * returning what was passed in. setServerUrl writes the URL in a 7-byte layout and getServerUrl
 * reads the same layout back. equals and hashCode compare the packed arrays and both flags but not
 * the serial number.
 */
package com.weldenor.gdserver.db.entity;

import belrabex.Utility;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class SessionEntity implements Serializable {
	private static Logger log = Logger.getLogger(SessionEntity.class);
	private static final long serialVersionUID = 7601077234246104549L;
	/**
	 * Packed forms; serverUrl holds the 7-byte layout written by setServerUrl, not text.
	 */
	private byte[] publicIp, localIp, serverUrl;
	/**
	 * Only connected gets an initial value: a new entity starts connected, with registered null,
	 * which isDeviceRegistered reads as false.
	 */
	private Boolean registered, connected = true;
	private String serialNumber;

	public SessionEntity() {
	}

	/**
	 * Runs each setter in turn, so the server host is resolved here, and an unparsable or
	 * unresolvable URL fails with IllegalArgumentException from setServerUrl, not with the
	 * declared URISyntaxException.
	 */
	public SessionEntity(String publicIp, String localIp, String serverUrl,
			Boolean registered, String serialNumber) throws URISyntaxException {
		this();
		setPublicIp(publicIp);
		setLocalIp(localIp);
		setServerUrl(serverUrl);
		setRegistered(registered);
		setSerialNumber(serialNumber);
	}

	public String getPublicIp() {
		return Utility.byteArrayToString(publicIp, ".");
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = Utility.ipAddressToByteArray(publicIp);
	}

	public String getLocalIp() {
		return Utility.byteArrayToString(localIp, ".");
	}

	public void setLocalIp(String localIp) {
		this.localIp = Utility.ipAddressToByteArray(localIp);
	}

	public String getServerUrl() {
		// A disconnected entity reports no server URL, although its packed bytes are kept.
		if (!connected) {
			return null;
		}
		// Reads the layout written by setServerUrl: bytes 0-3 as the IP, bytes 4-5 as the port,
		// byte 6 as the https flag.
		String ip = Utility.byteArrayToString(serverUrl, 0, 4, ".");
		int port = Utility.byteArrayToInt(serverUrl, 4, 2);
		boolean isHttps = Utility.byteArrayToInt(serverUrl, 6, 1) == 1;
		return String.format("%s://%s:%d", (isHttps) ? "https" : "http", ip,
				port);
	}

	/**
	 * Resolves the host name to an address before packing, so a host name is stored as its IP. A
	 * URL without a port gets its scheme's default port, and one without a scheme counts as http.
	 * A URL that does not parse or whose host does not resolve throws IllegalArgumentException.
	 */
	public void setServerUrl(String serverUrl) {
		try {
			URI serverUri = new URI(serverUrl);
			String serverName = serverUri.getHost();
			byte isHttps = (byte) ("https".equals(serverUri.getScheme()) ? 1
					: 0);
			int serverPort = serverUri.getPort() != -1 ? serverUri.getPort() : (isHttps == 1 ? 443 : 80);
			String serverIp = InetAddress.getByName(serverName)
					.getHostAddress();
			log.trace("server ip: " + serverIp);
			// 4 bytes IPv4 address, 2 bytes port, 1 byte https flag
			this.serverUrl = new byte[4 + 2 + 1];
			ByteBuffer buffer = ByteBuffer.wrap(this.serverUrl);
			buffer.put(Utility.ipAddressToByteArray(serverIp));
			// The cast keeps the low 16 bits, so a port above 32767 becomes a negative short but
			// is written as the same two bytes.
			buffer.putShort((short) serverPort);
			buffer.put(isHttps);
		} catch (URISyntaxException | UnknownHostException e) {
			throw new IllegalArgumentException("Invalid server URL " + serverUrl, e);
		}
	}

	public boolean isDeviceRegistered() {
		// Null-safe view of registered: null counts as not registered.
		return registered == null ? false : registered.booleanValue();
	}

	public Boolean getRegistered() {
		return registered;
	}

	public void setRegistered(Boolean registered) {
		this.registered = registered;
	}

	/**
	 * Takes a primitive, so this setter can never make connected null.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	public Boolean getConnected() {
		return connected;
	}

	public boolean isDeviceConnected() {
		return connected == null ? false : connected.booleanValue();
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	

	/**
	 * Leaves serialNumber out, as equals does, so two entities that differ only in serial number
	 * hash alike and compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((localIp == null) ? 0 : Arrays.hashCode(localIp));
		result = prime * result
				+ ((publicIp == null) ? 0 : Arrays.hashCode(publicIp));
		result = prime * result
				+ ((registered == null) ? 0 : registered.hashCode());
		result = prime * result
				+ ((serverUrl == null) ? 0 : Arrays.hashCode(serverUrl));
		result = prime * result
				+ ((connected == null) ? 0 : connected.hashCode());
		return result;
	}

	/**
	 * Arrays are compared by content, so two URLs that resolve to the same address, port and
	 * scheme give equal entities.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SessionEntity other = (SessionEntity) obj;
		if (localIp == null) {
			if (other.localIp != null)
				return false;
		} else if (!Arrays.equals(localIp, other.localIp))
			return false;
		if (publicIp == null) {
			if (other.publicIp != null)
				return false;
		} else if (!Arrays.equals(publicIp, other.publicIp))
			return false;
		if (registered == null) {
			if (other.registered != null)
				return false;
		} else if (!registered.equals(other.registered))
			return false;
		if (serverUrl == null) {
			if (other.serverUrl != null)
				return false;
		} else if (!Arrays.equals(serverUrl, other.serverUrl))
			return false;
		if (connected == null) {
			if (other.connected != null)
				return false;
		} else if (!connected.equals(other.connected))
			return false;
		return true;
	}

	/**
	 * Goes through the getters, so the addresses print unpacked and serverUrl prints null while
	 * the entity is disconnected.
	 */
	public String dump() {
		return "SessionEntity [publicIp=" + getPublicIp() + ", localIp="
				+ getLocalIp() + ", serverUrl=" + getServerUrl()
				+ ", registered=" + registered + ", connected=" + connected
				+ ", serialNumber=" + serialNumber + "]";
	}

	@Override
	public String toString() {
		return dump();
	}

}
