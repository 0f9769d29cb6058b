/*
 * Accepts a port together with a hoemToken; add returns nothing.
 */
package com.weldenor.gdserver.service;

public interface PortForwardingConfigurationQueue {

	void add(String hoemToken, Integer port);

}
