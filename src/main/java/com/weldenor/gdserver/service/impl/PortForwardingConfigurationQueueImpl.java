/*
 * Hands port forwarding set-up requests to a Spring thread pool, so add returns at once. Each task
 * asks ServiceFactory for the forwarding service and calls setUpForwarding with the given MAC and
 * port. Runtime failures are logged rather than left to the pool thread.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.service.PortForwardingConfigurationQueue;
import com.weldenor.gdserver.service.ServiceFactory;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Runs each port forwarding set-up on the upnp executor, with a fresh UpnpPortForwardingServiceImpl.
 */
@Component
public class PortForwardingConfigurationQueueImpl implements PortForwardingConfigurationQueue {

	private static Logger log = Logger.getLogger(PortForwardingConfigurationQueueImpl.class);

	private ServiceFactory serviceFactory;
	private ThreadPoolTaskExecutor upnpPortForwardingTaskExecutor;

	@Autowired
	@Required
	public void setServiceFactory(ServiceFactory serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	@Autowired
	@Required
	public void setUpnpPortForwardingTaskExecutor(ThreadPoolTaskExecutor upnpPortForwardingTaskExecutor) {
		this.upnpPortForwardingTaskExecutor = upnpPortForwardingTaskExecutor;
	}

	@Override
	public void add(final String mac, final Integer port) {
		// The executor may reject the task when its pool and queue are full; that exception
		// reaches the caller of add, not the log.
		upnpPortForwardingTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The service is fetched inside the task, on the pool thread, not when add is
					// called.
					serviceFactory.getUpnpPortForwardingServiceImpl().setUpForwarding(mac, port);
				} catch (RuntimeException e) {
					log.warn("Port forwarding set-up for " + mac + " failed: " + e.getMessage());
				}
			}
		});
	}
}
