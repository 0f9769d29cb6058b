/*
 * Gates REST calls aimed at a device: for each request it takes the device id from the path and
 * decides whether this node may serve it. Paths ending in one of a few management suffixes pass
 * straight through. Otherwise a path with no device id gets 404, a device held by another node
 * gets a JSON Response with that node's URL, and an unknown device or one under an ongoing
 * blockade gets a CLUSTER_NOT_CONNECTED Response. Only a device connected here and not blocked
 * reaches the rest of the chain.
 */
package com.weldenor.gdserver.rest;

import com.google.gson.Gson;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.service.impl.Blockades;
import com.weldenor.gdserver.util.Utils;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

@Component
public class RestFilter extends GenericFilterBean {

	private static Logger log = Logger.getLogger(RestFilter.class);

	private GatewayDeviceConnection deviceConnection;

	/**
	 * This node's own REST URL, compared with the URL stored for a device to tell whether some
	 * other node holds it.
	 */
	@Value("${GDConnection.restUrl}")
	private String restUrl;
	
	private Blockades blockades;

	@Autowired
	@Required
	public void setDeviceConnection(
			GatewayDeviceConnection deviceConnection) {
		this.deviceConnection = deviceConnection;
	}
	
	@Autowired
	@Required
	public void setBlockades(Blockades blockades) {
		this.blockades = blockades;
	}

	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		if (isExcluded(httpRequest.getRequestURI())) {
			log.trace("Detected excluded request...");
			chain.doFilter(request, response);
			return;
		}
		
		String deviceId = getDeviceId(httpRequest.getRequestURI());
		if(deviceId == null) {			
			log.warn("Not found deviceId for url=" + httpRequest.getRequestURI());
			
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// check if this server has the connection with the gateway
		GatewayDevice device = deviceConnection.findById(deviceId);				
		if (device == null) {			
			log.trace("Device with deviceId="+deviceId+" is not connected to this node.");
			String serverUrl = deviceConnection.getServerUrl(deviceId);
			// If the stored URL is this node's own, the device is not here either, so the client
			// gets the not-connected answer instead of being sent back to this node.
			if(serverUrl != null && !serverUrl.equals(restUrl)) {
				log.trace("Device with deviceId="+deviceId+" is (or was last time) connected to another node: "+serverUrl);
				response(response, new Response(serverUrl));
			} else {
				log.trace("Device with deviceId="+deviceId+" is not connected to cluster.");
				response(response, new Response(Response.Status.CLUSTER_NOT_CONNECTED));	
			}
			return;
		}
		
		// device has connection with the server - can perform request
		if(blockades.isBlockOngoing(deviceId)) {
			response(response, new Response(Response.Status.CLUSTER_NOT_CONNECTED));
			return;
		}
		chain.doFilter(request, response);
	}

	/**
	 * getRequestURI has no query string, so only the path's ending is tested; these calls skip the
	 * device lookup and the blockade check entirely.
	 */
	private boolean isExcluded(String requestUri) {
		return requestUri.endsWith("/serverUrl")
				|| requestUri.endsWith("/registered")
				|| requestUri.endsWith("/disconnect")
				|| requestUri.endsWith("/unblock")
				|| requestUri.endsWith("/batch");
	}

	/**
	 * Takes the text after the first /device/ up to the next slash: /api/device/ABC/status and
	 * /api/device/ABC both give ABC. A path ending in /device/ gives an empty string, which is not
	 * null and so still goes on to the lookup.
	 */
	private String getDeviceId(String url) {
		log.trace("start getDeviceId(url="+url+")");
		if(Utils.isBlank(url)) {
			log.trace("Blank url");
			return null;
		}
		String startPattern = "/device/";
		if(!url.contains(startPattern)) {
			log.trace("Missing " + startPattern + " element in url");
			return null;
		}
		
		String deviceId = url.substring(url.indexOf(startPattern)+startPattern.length());
		int endPatternIndex = deviceId.indexOf("/");
		
		if(endPatternIndex > -1) {
			deviceId = deviceId.substring(0, endPatternIndex);
		}
		
		return deviceId;
	}

	/**
	 * Writes the Response as one JSON line without setting a status, so the client receives the
	 * container's default status rather than an error code.
	 */
	private void response(ServletResponse servletResponse, Response response)
			throws IOException {
		servletResponse.setContentType("application/json");
		PrintWriter writer = servletResponse.getWriter();
		Gson gson = new Gson();
		writer.println(gson.toJson(response));			
	}
}
