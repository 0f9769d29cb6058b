/*
 * Builds a new HTTPClientService on each call, over the injected TCPClient or TCPProxy chosen by
 * connection type, with a timeout that defaults to the httpClientService.timeout property.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.HttpCommand;

import belrabex.HTTPClient.HTTPClientService;
import belrabex.TCPProxy.TCPProxy;
import belrabex.tcpclient.TCPClient;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HTTPClientServiceFactory {

	private static Logger log = Logger.getLogger(HTTPClientServiceFactory.class);
	
	private TCPProxy tcpProxy;
	private TCPClient tcpClient;
	private Integer httpClientServiceTimeout;
	
	
	@Autowired
	@Required
	public void setTcpProxy(TCPProxy tcpProxy) {
		this.tcpProxy = tcpProxy;
	}

	@Autowired
	@Required
	public void setTcpClient(TCPClient tcpClient) {
		this.tcpClient = tcpClient;
	}
	

	@Value("${httpClientService.timeout}")
	public void setHttpClientServiceTimeout(Integer httpClientServiceTimeout) {
		this.httpClientServiceTimeout = httpClientServiceTimeout;
	}
	
	
	public HTTPClientService getInstance(HttpCommand.ConnectionType connectionType) {
		return getInstance(connectionType, null);
	}

	/**
	 * A null timeout takes the configured default. A connection type other than TCP_CLIENT or
	 * TCP_PROXY, null included, is logged and yields null, so callers must check the result.
	 * Unlike ServiceFactory.getHttpClientService, no type falls back to the proxy.
	 */
	public HTTPClientService getInstance(HttpCommand.ConnectionType connectionType, Integer timeout) {
		HTTPClientService httpClientService = null;
		
		if(timeout == null) {
			timeout = httpClientServiceTimeout;
		}
		
		if (connectionType == HttpCommand.ConnectionType.TCP_CLIENT) {
			httpClientService = new HTTPClientService(tcpClient);

		} else if(connectionType == HttpCommand.ConnectionType.TCP_PROXY) {
			httpClientService = new HTTPClientService(tcpProxy);

		} else {
			log.error("Unsupported connection type: "+connectionType+".");
			return null;
		}

		httpClientService.setTimeout(timeout);

		return httpClientService;
	}
}
