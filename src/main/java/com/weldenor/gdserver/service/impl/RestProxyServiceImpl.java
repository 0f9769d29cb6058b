/*
 * Relays REST requests between devices and the app server through a shared map of pending
 * requests. sendRequest records the device's connection under a device id and signature key and
 * queues a REST_PROXY_REQUEST message; handleResponse later removes that entry and writes the
 * answer back on the recorded connection. sendRequest must run before handleResponse for the same
 * pair, and each entry is answered at most once.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.rest.model.Message;
import com.weldenor.gdserver.service.RestProxyException;
import com.weldenor.gdserver.service.RestProxyService;

import belrabex.GatewayDeviceConnection;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

/**
 * Passes a device's REST request (tag 22) to the app server and its answer, from a batch message,
 * back to the device (tag 23: signature(2) | body).
 */
@Service("restProxyService")
public class RestProxyServiceImpl implements RestProxyService {

	private static Logger log = Logger.getLogger(RestProxyServiceImpl.class);

	private AppServerConnector appServerConnector;

	/**
	 * Pending requests: device id and signature to the connection that answers the device.
	 */
	private Map<String, GatewayDeviceConnection> pendingRequests = new ConcurrentHashMap<String, GatewayDeviceConnection>();

	@Autowired
	@Required
	public void setAppServerConnector(AppServerConnector appServerConnector) {
		this.appServerConnector = appServerConnector;
	}

	@Override
	public void sendRequest(String deviceId, short signature, String request, GatewayDeviceConnection deviceConnection) {
		log.debug("start sendRequest(deviceId=" + deviceId + ", signature=" + signature + ", request=" + request + ")");
		// Recorded before the message is queued, so an answer arriving quickly still finds the
		// connection; a repeated signature for the same device replaces the earlier connection.
		pendingRequests.put(key(deviceId, signature), deviceConnection);
		Message message = new Message(Message.Type.REST_PROXY_REQUEST, deviceId);
		// The signature travels as decimal text, for example -5 becomes "-5".
		message.setParam(Message.Param.REST_PROXY_ID, Short.toString(signature));
		message.setParam(Message.Param.REST_PROXY_REQUEST, request);
		appServerConnector.addMessage(message);
	}

	@Override
	public void handleResponse(String deviceId, Short signature, String response) throws RestProxyException {
		// Removing rather than reading makes each answer one-shot: a second answer for the same
		// key finds nothing and throws.
		GatewayDeviceConnection deviceConnection = pendingRequests.remove(key(deviceId, signature));
		if (deviceConnection == null) {
			throw new RestProxyException("No REST proxy request " + signature + " pending for device " + deviceId);
		}
		// A null response is sent as an empty body, leaving only the two signature bytes.
		byte[] body = response == null ? new byte[0] : response.getBytes(StandardCharsets.UTF_8);
		// ByteBuffer writes big-endian by default, so signature 258 becomes bytes 1 then 2,
		// followed by the UTF-8 body.
		ByteBuffer data = ByteBuffer.allocate(2 + body.length);
		data.putShort(signature);
		data.put(body);
		deviceConnection.sendSimple(GatewayDeviceConnection.RestProxyResponse, deviceId, data.array());
	}

	/**
	 * Builds keys like "ab12/7"; a null signature gives "ab12/null", which sendRequest never
	 * stores, so the lookup fails before any unboxing.
	 */
	private String key(String deviceId, Short signature) {
		return deviceId + "/" + signature;
	}
}
