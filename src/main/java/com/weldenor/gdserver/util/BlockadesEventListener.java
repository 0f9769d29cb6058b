/*
 * Watches changes to a cache keyed by device id with Blockade values, and drops the live gateway
 * connection of a device whose blockade is lifted. Infinispan calls modified twice per change. The
 * pre event records whether the old value was blocked, and the post event compares that with the
 * new value. Only a BLOCKED to NOT_BLOCKED change for a device that deviceConnection still finds
 * leads to deviceDisconnected with reason UNBLOCKED.
 */
package com.weldenor.gdserver.util;

import com.weldenor.gdserver.service.impl.Blockade;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.infinispan.notifications.Listener;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryModified;
import org.infinispan.notifications.cachelistener.event.CacheEntryModifiedEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Listener
public class BlockadesEventListener {
	private static final Logger log = Logger.getLogger(BlockadesEventListener.class);
	
	@Autowired
	GatewayDeviceConnection deviceConnection;
	
	enum Status { BLOCKED, NOT_BLOCKED }; 
	/**
	 * Holds the pre-change status per device id only until the matching post event removes it.
	 */
	private ConcurrentHashMap<String,Status> blockades = new ConcurrentHashMap<String,Status>();
	
	@CacheEntryModified
	public void modified(CacheEntryModifiedEvent<?, ?> event) {
		String deviceId = (String) event.getKey();
		Blockade blockade = (Blockade) event.getValue();
		
		if (event.isPre()) {
			
			Status blockadeStatus = getStatus(blockade);			
			blockades.put(deviceId, blockadeStatus);
			
		} else {
			// Null when no pre event was recorded for this key, which never matches BLOCKED, so
			// nothing is disconnected.
			Status oldStatus = blockades.remove(deviceId);			
			Status newStatus = getStatus(blockade);
			
			if (oldStatus == Status.BLOCKED && newStatus == Status.NOT_BLOCKED) {				
				GatewayDevice gatewayDevice = deviceConnection.findById(deviceId);				
				if (gatewayDevice != null) {
					deviceConnection.deviceDisconnected(deviceId, "UNBLOCKED");
				}				
			}
			
		}	
		
	}
	
	private Status getStatus(Blockade blockade) {
		// A blockade counts as blocked exactly when it has a block date.
		return (blockade.getBlockDate() != null) ? 
				Status.BLOCKED : Status.NOT_BLOCKED;
	}
}
