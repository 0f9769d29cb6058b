package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.rest.response.HttpProxyVerificationResponse;
import com.weldenor.gdserver.service.HttpProxyVerificationService;

import belrabex.GatewayDeviceConnection;
import belrabex.Utility;

import java.nio.ByteBuffer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service("httpProxyVerificationService")
@Scope("prototype")
public class HttpProxyVerificationServiceImpl implements HttpProxyVerificationService {
	
	private AppServerConnector appServerConnector;
	private String deviceId;
	private long gcSessionId;
	private String gcId;
	private String ldId;
	private String sessionId;
	private GatewayDeviceConnection gatewayDeviceConnection;
	private HttpProxySessions httpProxySessions;
	private ThreadPoolTaskExecutor taskExecutor;
	
	public HttpProxyVerificationServiceImpl() {

	}
	
	@Autowired	@Required
	public void setAppServerConnector(AppServerConnector appServerConnector) {
		this.appServerConnector = appServerConnector;
	}

	@Autowired	@Required
	public void setHttpProxySessions(HttpProxySessions httpProxySessions) {
		this.httpProxySessions = httpProxySessions;
	}

	@Autowired	@Required
	public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	@Override
	public void verify(String deviceId, long gcSessionId, String gcId, String ldId, 
			String sessionId, GatewayDeviceConnection gatewayDeviceConnection) {

		// Fields are set before branching because the background task and sendResponse read them
		// after verify returns.
		this.deviceId = deviceId;
		this.gcSessionId = gcSessionId;
		this.gcId = gcId;
		this.ldId = ldId;
		this.sessionId = sessionId;
		this.gatewayDeviceConnection = gatewayDeviceConnection;
		
		if (httpProxySessions.authorize(sessionId)) {
			sendResponse(new HttpProxyVerificationResponse("0.0.0.0", (short) 0));
		} else {
			sendRequestInNetworkThread();
		}
	}
	
	private void sendRequestInNetworkThread() {
		taskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// A single attempt without retry. A failed call can leave response null, which
				// sendResponse encodes as a failure.
				HttpProxyVerificationResponse response = (HttpProxyVerificationResponse) 
						appServerConnector.getAsUserWithoutRetry(getRestPath(), 
								HttpProxyVerificationResponse.class, sessionId);
				sendResponse(response);
			}
		});
	}
	
	protected void sendResponse(HttpProxyVerificationResponse response) {
		// Null or any non-SUCCESS status counts as failure.
		boolean status = response != null && 
				(response.verificationStatus == HttpProxyVerificationResponse.VerificationStatus.SUCCESS);
		
		// Success layout: a short 0, the address bytes and a short port, for 8 bytes, which leaves
		// room for exactly four address bytes. Failure layout: only a short 1, for 2 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(status ? 8 : 2);
		buffer.putShort((short) (status ? 0 : 1));
		if (status) {
			buffer.put(Utility.ipAddressToByteArray(response.address));
			buffer.putShort(response.port);
		}
		// The gateway-client session id travels as its decimal string, with the encoded buffer as
		// payload.
		gatewayDeviceConnection.sendSimple(GatewayDeviceConnection.VerifySessionIdRespTag, deviceId, Long.toString(gcSessionId), buffer.array());
	}
	
	protected String getRestPath() {
		// Built from the fields set in verify. The values are appended to the query string as they
		// are.
		return "/internal/gd/ld/verifyproxy?deviceId=" + deviceId + "&gcId=" + gcId + "&ldId=" + ldId; 
	}
}
