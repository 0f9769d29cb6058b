/*
 * Hands out collaborators: most methods fetch a bean by a fixed name from the Spring
 * ApplicationContext and cast it, while getHttpClientService builds a new HTTPClientService over
 * the injected TCPClient or TCPProxy. The lookups need setApplicationContext to have run first,
 * which Spring does through ApplicationContextAware. Whether a lookup returns a fresh object or a
 * shared one depends on each bean's scope. That matters for getExecCmdService, since it changes
 * the timeout on whatever object it gets.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.model.Make;
import com.weldenor.gdserver.service.impl.UpnpPortForwardingServiceImpl;

import belrabex.HTTPClient.HTTPClientService;
import belrabex.ICETransport.IceTransportService;
import belrabex.TCPProxy.TCPProxy;
import belrabex.execcmd.ExecCmdService;
import belrabex.logs.LoggerConfiguratorService;
import belrabex.tcpclient.TCPClient;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ServiceFactory implements ApplicationContextAware {

	private static Logger log = Logger.getLogger(ServiceFactory.class);
	
	
	/**
	 * Set by Spring through setApplicationContext; every named lookup below goes through it.
	 */
	private ApplicationContext applicationContext;
	private TCPProxy tcpProxy;
	private TCPClient tcpClient;

	
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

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
	
	/**
	 * A missing bean name fails in getBean, and a bean of another type fails in the cast; neither
	 * case returns null.
	 */
	public IceTransportService getIceTransportService() {
		return (IceTransportService) applicationContext
				.getBean("iceTransportService");
	}

	public LoggerConfiguratorService getLoggerConfiguratorService() {
		return (LoggerConfiguratorService) applicationContext
				.getBean("loggerConfiguratorService");
	}

	/**
	 * A null timeout leaves the bean's current timeout unchanged.
	 */
	public ExecCmdService getExecCmdService(Long timeout) {
		ExecCmdService service = (ExecCmdService) applicationContext
				.getBean("execCmdService");
		if (timeout != null) {
			service.setTimeout(timeout);
		}
		return service;
	}
	
	public VivotekCameraIpAddressDiscoveryService getVivotekCameraIpAddressDiscoveryService() {
		return (VivotekCameraIpAddressDiscoveryService) applicationContext
				.getBean("vivotekCameraIpAddressDiscoveryService");
	}

	public VivotekCameraDiscoveryService getVivotekCameraDiscoveryService() {
		return (VivotekCameraDiscoveryService) applicationContext
				.getBean("vivotekCameraDiscoveryService");
	}

	public TrendNetCameraDiscoveryService getTrendNetCameraDiscoveryService() {
		return (TrendNetCameraDiscoveryService) applicationContext
				.getBean("trendnetCameraDiscoveryService");
	}

	public CameraDiscoveryService getComproCameraDiscoveryService() {
		return (CameraDiscoveryService) applicationContext
				.getBean("comproCameraDiscoveryService");
	}

	public CameraDiscoveryService getEdimaxCameraDiscoveryService() {
		return (CameraDiscoveryService) applicationContext
				.getBean("edimaxCameraDiscoveryService");
	}

	/**
	 * Maps a camera make to its discovery bean. Null gives null, and any make outside these four
	 * is logged as unsupported and also gives null.
	 */
	public CameraDiscoveryService getCameraDiscoveryService(Make make) {
		if (make == null) {
			return null;
		}
		switch (make) {
		case COMPRO:
			return getComproCameraDiscoveryService();
		case EDIMAX:
			return getEdimaxCameraDiscoveryService();
		case TRENDNET:
			return getTrendNetCameraDiscoveryService();
		case VIVOTEK:
			return getVivotekCameraDiscoveryService();
		default:
			log.error("Unsupported camera's make: " + make + ".");
			break;
		}
		return null;
	}
	
	public UpnpPortForwardingServiceImpl getUpnpPortForwardingServiceImpl() {
		return (UpnpPortForwardingServiceImpl) applicationContext
				.getBean("upnpPortForwardingServiceImpl");
	}
	
	public RestProxyService getRestProxyService() {
		return (RestProxyService) applicationContext
				.getBean("restProxyService");
	}

	public HttpProxyVerificationService getHttpVerificationService() {
		return (HttpProxyVerificationService) applicationContext
				.getBean("httpProxyVerificationService");
	}

	/**
	 * Any connection type other than TCP_CLIENT, null included, gets the proxy, and a null command
	 * timeout leaves HTTPClientService's own default in place; command itself must not be null.
	 * HTTPClientServiceFactory.getInstance differs on both points.
	 */
	public HTTPClientService getHttpClientService(HttpCommand command) {
		HTTPClientService service = null;
		if (command.getConnectionType() == HttpCommand.ConnectionType.TCP_CLIENT) {
			service = new HTTPClientService(tcpClient);
		} else  {
			service = new HTTPClientService(tcpProxy);
		} 
		
		if(command.getTimeout() != null) {
			service.setTimeout(command.getTimeout());
		}
		return service;
	}

}
