/*
 * Feeds session changes from a cache keyed by device id into BlockadesManager.validateSession,
 * pairing the value before and after each change. The pre event stores the old SessionEntity under
 * the key's string form. The post event takes it back out and passes it along with the new value.
 * A false result is logged as a newly created blockade.
 */
package com.weldenor.gdserver.util;

import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.service.impl.BlockadesManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.infinispan.notifications.Listener;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryModified;
import org.infinispan.notifications.cachelistener.event.CacheEntryModifiedEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Listener
public class InfinispanEventListener {
	private static final Logger log = Logger.getLogger(InfinispanEventListener.class);

	@Autowired
	private BlockadesManager blockadesManager;

	private ConcurrentMap<String, SessionEntity> oldSessions = new ConcurrentHashMap<>();

	@CacheEntryModified
	public void modified(CacheEntryModifiedEvent<?, ?> event) {
		log.trace("modified modified(event=" + event + ")");

		String deviceId = event.getKey().toString();

		if (event.isPre()) {
			SessionEntity oldSession = (SessionEntity) event.getValue();

			// A null old value is not stored, so the matching post event receives null as
			// oldValue.
			if (oldSession != null) {
				oldSessions.put(deviceId, oldSession);
			}
			
		} else {
			// Removing the entry keeps the map from growing; each stored session is used by
			// exactly one post event.
			SessionEntity oldValue = oldSessions.remove(deviceId);
		    SessionEntity newValue = (SessionEntity) event.getValue();
		    
			if (!blockadesManager.validateSession(deviceId, oldValue, newValue)) {
				log.info("Blockade was created, oldSession:" + oldValue + ",newSession:" + newValue);
			}
		}

	}
	
}
