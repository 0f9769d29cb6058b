/*
 * Finds cameras of one manufacturer on a gateway's LAN over SSDP. discover opens a UDP proxy
 * session for the gateway client, binds the source port, multicasts an M-SEARCH and then blocks in
 * the discoverer's getDevices. Each HTTP-style reply passed to received starts a worker thread.
 * The worker reads the Location header, fetches the device description through a TCP proxy HTTP
 * client and parses it, then adds a device if the manufacturer matches and the MAC is new. Replies
 * and finished workers refresh lastActivityTs, which decides when the wait ends; subclasses supply
 * the manufacturer, the MAC tag and the search target.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.util.Utils;

import belrabex.GDErrorCode;
import belrabex.HTTPClient.HTTPClientService;
import belrabex.UDPProxy.UDPProxyInterface;
import belrabex.UDPProxy.UDPProxyResponseInterface;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebResult;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.w3c.dom.Document;

public abstract class SsdpCameraDiscoveryService implements CameraDiscoveryService {

	/**
	 * Multicast group as a number, passed to udpProxy.send as the destination address.
	 */
	private long ssdpAddress;
	private int ssdpSrcPort, ssdpDestPort;

	@Value("${ssdp.address:EFFFFFFA}") 	// by default 239.255.255.250
	public void setSsdpAddress(String ssdpAddress) {
		// Parsed as base 16, so eight hex digits give a value up to 0xFFFFFFFF that fits in a long
		// without turning negative; a non-hex property value throws NumberFormatException during
		// injection.
		this.ssdpAddress = new BigInteger(ssdpAddress, 16).longValue();
	}

	@Value("${ssdp.srcPort:1901}")
	public void setSsdpSrcPort(int ssdpSrcPort) {
		// Local port bound on the proxy session, so replies to the search come back to it.
		this.ssdpSrcPort = ssdpSrcPort;
	}

	@Value("${ssdp.destPort:1900}")
	public void setSsdpDestPort(int ssdpDestPort) {
		// Used both in the HOST header and as the send destination port.
		this.ssdpDestPort = ssdpDestPort;
	}

	/**
	 * Serves both as the sleep step and as the quiet period that ends the wait.
	 */
	private static final int TIMEOUT = 5000; // ms
	private UDPProxyInterface udpProxy;
	/**
	 * Set by discover, then closed by getDevices or by discover itself when the send fails.
	 */
	private long udpProxySessionId;
	private HTTPClientServiceFactory httpClientServiceFactory;
	private DocumentBuilderFactory documentBuilderFactory;
	private DocumentBuilder documentBuilder;
	private Pattern pattern;
	public final String UPNP_SCHEMA_DEVICE_TYPE_BASIC = "urn:schemas-upnp-org:service:BasicService:1";

	/**
	 * Name of the description element whose text is the raw MAC, which Utils.formatMacAddress then
	 * normalises.
	 */
	protected abstract String getXmlTagNameWithMacAddress();

	/**
	 * Compared exactly, with equals, against the description's manufacturer element.
	 */
	protected abstract String getManufacturer();

	protected Logger log = Logger.getLogger(SsdpCameraDiscoveryService.class);

	/**
	 * A new instance serves each discover call as the proxy's response handler and collects that
	 * call's devices.
	 */
	private class SsdpCameraDiscoverer implements UDPProxyResponseInterface {

		String gatewayClientMac;
		List<DiscoveredLanDevice> devices = new LinkedList<>();

		/**
		 * Written by the proxy callback and by every worker, read by the thread waiting in
		 * getDevices.
		 */
		long lastActivityTs;

		SsdpCameraDiscoverer(String gatewayClientMac) {
			this.gatewayClientMac = gatewayClientMac;
			lastActivityTs = System.currentTimeMillis();
		}

		/**
		 * Waits until TIMEOUT passes with no activity, in steps of TIMEOUT, so the minimum wait is
		 * 5 s. With the last activity at 3 s, the check at 5 s continues and the check at 10 s
		 * returns. An interrupt ends the wait early, and the session is closed all the same. The
		 * caller gets a copy, as late workers may still add to the list.
		 */
		List<DiscoveredLanDevice> getDevices() {
			do {
				log.debug("waiting for discoveries to finish");
				try {
					Thread.sleep(TIMEOUT);
				} catch (InterruptedException e) {
					break;
				}

			} while (System.currentTimeMillis() - lastActivityTs < TIMEOUT); // all activity in the last 5 seconds

			log.debug("returning results: " + devices.size());
			udpProxy.close(udpProxySessionId);
			synchronized (devices) {
				return new LinkedList<>(devices);
			}
		}

		@Override
		public void received(int srcAddress, int srcPort, byte[] data) {
			// Decoded with the platform default charset.
			String response = new String(data);
			log.debug("Received SSDP response: " + response);

			// Replies to M-SEARCH begin with an HTTP status line, while NOTIFY announcements begin
			// with NOTIFY. A datagram shorter than four characters makes substring throw
			// StringIndexOutOfBoundsException.
			if (!"HTTP".equals(response.substring(0, 4))) {
				log.debug("Invalid packet, probably SSDP NOTIFY");
				return;
			}
			// Stamped before the worker starts, so each reply keeps the wait going for at least
			// TIMEOUT.
			lastActivityTs = System.currentTimeMillis();
			startHTTPWorkerThread(response);
		}

		private void startHTTPWorkerThread(final String response) {
			Thread workerThread = new Thread() {
				public void run() {
					// get LOCATION
					Matcher matcher = pattern.matcher(response);
					if (matcher.find()) {
						// Skips the nine characters of "Location:" and runs to the end of the
						// line. '.' does not match CR, so on a CRLF line the value stops before
						// the CR, but it keeps any space after the colon.
						String location = response.substring(matcher.start() + 9, matcher.end());
						log.debug("LOCATION is: " + location);

						HTTPClientService httpClientService;
						// Every failure in this block is caught below and drops the reply without
						// a log entry, including the manufacturer and duplicate checks that throw
						// on purpose.
						try {

							// The fetch is tunnelled through the gateway named by
							// gatewayClientMac.
							httpClientService = httpClientServiceFactory.getInstance(HttpCommand.ConnectionType.TCP_PROXY);
							HTTPClientServiceResult httpResponse = httpClientService.get(gatewayClientMac, new URL(location));

							log.debug("HTTP response code: " + httpResponse.getStatusCode());
							String xmlResponse = httpResponse.getBodyAsText();
							// parse response and get MAC; the workers share the builder, which is not
							// thread-safe
							Document document;
							synchronized (documentBuilder) {
								document = documentBuilder.parse(new ByteArrayInputStream(xmlResponse.getBytes()));
							}
							// the workers share the list too, and the duplicate check reads it
							synchronized (devices) {
								devices.add(createDiscoveredLanDevice(document));
							}

						} catch (Exception e) {
						}
					} else {
						log.warn("LOCATION not found in SSDP response");
					}

					// Stamped again after the fetch, so a slow description keeps the wait going
					// for TIMEOUT after it finishes.
					lastActivityTs = System.currentTimeMillis();
				}
			};
			workerThread.start();
		}

		private DiscoveredLanDevice createDiscoveredLanDevice(Document document) throws Exception {

			// A missing element makes item(0) return null, and the resulting NullPointerException
			// is swallowed by the worker.
			String manufacturer = document.getElementsByTagName("manufacturer").item(0).getTextContent();
			String expectedManufacturer = getManufacturer();
			if (!(expectedManufacturer.equals(manufacturer))) {
				throw new RuntimeException("camera manufacturer doesn't match, got " + manufacturer + ", expecting "
						+ expectedManufacturer);
			}

			String rawMacAddress = document.getElementsByTagName(getXmlTagNameWithMacAddress()).item(0).getTextContent();
			String macAddress = Utils.formatMacAddress(rawMacAddress);
			// The host of presentationURL becomes the device's IP address; the port is set to 80
			// whatever that URL says.
			URL url = new URL(document.getElementsByTagName("presentationURL").item(0).getTextContent());
			// The caller holds the devices lock, so this check and the add form one step.
			for (DiscoveredLanDevice device : devices) {
				if (device.getMac().equals(macAddress)) {
					throw new RuntimeException("duplicate device");
				}
			}

			log.debug("Found device with MAC " + macAddress + " at IP address " + url.getHost());
			DiscoveredLanDevice device = new DiscoveredLanDevice(macAddress, url.getHost(), "");
			device.setPort(80);
			return device;
		}

		@Override
		public void deviceDisconnected(long sessionId) {
		}

	};

	public SsdpCameraDiscoveryService(UDPProxyInterface udpProxy) {
		this.udpProxy = udpProxy;

		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// device descriptions come from the network, so external entities are not resolved
		documentBuilderFactory.setExpandEntityReferences(false);
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// If configuration fails, documentBuilder stays null and every later parse fails
			// inside the workers.
			e.printStackTrace();
		}
		// The lazy match with MULTILINE keeps each match on one header line, and CASE_INSENSITIVE
		// matches "LOCATION:" as well as "Location:".
		pattern = Pattern.compile("Location:.+?$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	}

	@Autowired
	@Required
	public void setHttpClientServiceFactory(HTTPClientServiceFactory httpClientServiceFactory) {
		this.httpClientServiceFactory = httpClientServiceFactory;
	}

	@Override
	@WebResult(name = "devices")
	public List<DiscoveredLanDevice> discover(String gatewayClientMac) {

		// A fresh discoverer per call keeps each call's devices and activity time separate.
		SsdpCameraDiscoverer discoverer = new SsdpCameraDiscoverer(gatewayClientMac);

		udpProxySessionId = udpProxy.createSession(gatewayClientMac, discoverer);
		// A session id of 0 means the proxy could not open a session.
		if (udpProxySessionId == 0) {
			log.debug("cannot start UDP proxy session");
			return new LinkedList<>();
		}

		udpProxy.bind(udpProxySessionId, ssdpSrcPort);

		// The HOST header names the standard group and the configured port, while the packet goes
		// to ssdpAddress. MX 3 lets devices spread their replies over up to three seconds.
		String datagram = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:" + ssdpDestPort + "\r\nST: "
				+ getUpnpDeviceTypeSchema() + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\n\r\n\r\n";

		GDErrorCode errorCode = udpProxy.send(udpProxySessionId, ssdpAddress, ssdpDestPort, datagram.getBytes());
		if (errorCode != GDErrorCode.NoError) {
			log.debug("cannot sent datagram through UDP proxy");
			udpProxy.close(udpProxySessionId);
			return new LinkedList<>();
		}

		// Blocks for at least TIMEOUT, and longer while replies or workers keep arriving.
		return discoverer.getDevices();
	}

	/**
	 * Placed in the ST header, so only devices of this type should answer.
	 */
	protected abstract String getUpnpDeviceTypeSchema();
}
