/*
 * Runs a GET and returns the response body as text, either to this node's REST API or to any URL
 * through a device. Both public methods share one helper that picks the client from
 * HTTPClientServiceFactory by connection type and turns a missing result or malformed URL into a
 * message string.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Manual checks of the HTTP client: over the direct TCP client and through a device.
 */
@Service
public class TestService {

	private static Logger log = Logger.getLogger(TestService.class);

	private HTTPClientServiceFactory httpClientServiceFactory;

	/**
	 * Base URL of this node's REST API, resolved from the GDConnection.restUrl property.
	 */
	@Value("${GDConnection.restUrl}")
	private String restUrl;

	@Autowired
	@Required
	public void setHttpClientServiceFactory(HTTPClientServiceFactory httpClientServiceFactory) {
		this.httpClientServiceFactory = httpClientServiceFactory;
	}

	/**
	 * Fetches this node's own /rest/version over the TCP client.
	 */
	public String testhttpClient() {
		// A null device id is passed, as this request is not routed through any device.
		return get(HttpCommand.ConnectionType.TCP_CLIENT, null, restUrl + "/rest/version");
	}

	/**
	 * Fetches the URL through the device's TCP proxy.
	 */
	public String proxy(String gcMac, String url) {
		return get(HttpCommand.ConnectionType.TCP_PROXY, gcMac, url);
	}

	private String get(HttpCommand.ConnectionType connectionType, String deviceId, String url) {
		try {
			// The factory is asked first, then the URL is built, so a malformed string throws
			// before any request is sent.
			HTTPClientServiceResult result = httpClientServiceFactory.getInstance(connectionType).get(deviceId, new URL(url));
			// A null result becomes a readable message, while a result with a null body still
			// yields null.
			return result == null ? "No result for " + url : result.getBodyAsText();
		} catch (MalformedURLException e) {
			log.debug("Malformed url: " + url);
			return "Malformed url: " + url;
		}
	}
}
