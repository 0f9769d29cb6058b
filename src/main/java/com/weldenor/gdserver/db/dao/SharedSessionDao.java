/*
 * Keeps device sessions keyed by MAC in a concurrent map obtained from SharedCache. After
 * injection, initialize fetches the "sessions" map. When blocking is enabled, it also attaches the
 * event listener to that map. Each operation catches any exception, logs a warning and falls back
 * to null, false or no change rather than propagating it. Updates read the entity, change it and
 * put it back under the same key.
 */
package com.weldenor.gdserver.db.dao;

import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.util.InfinispanEventListener;
import com.weldenor.util.SharedCache;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.infinispan.Cache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
/**
 * Session DAO backed by a JBoss Data Grid (Infinispan embedded).
 */
public class SharedSessionDao implements SessionDao
{
	private static Logger log = Logger.getLogger(SharedSessionDao.class);
	
	private SharedCache sharedCache;
	
	@Autowired @Required
	public void setSharedCache(SharedCache sharedCache) {
		this.sharedCache = sharedCache;
	}

	private ConcurrentMap<String, SessionEntity> sessions;

	private InfinispanEventListener eventListener;
	
	@Autowired @Required
	public void setEventListener(InfinispanEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Defaults to true when security.blockEnabled is unset; it only decides whether initialize
	 * attaches the listener.
	 */
	private boolean blockEnabled;
	
	@Value("${security.blockEnabled:true}")
	public void setBlockEnabled(boolean blockEnabled) {
		this.blockEnabled = blockEnabled;
	}
	
	@SuppressWarnings("unchecked")
	@PostConstruct
	public void initialize()
	{	
		// Runs through @PostConstruct after the setters, so sharedCache is already set. Any method
		// called before this sees a null map, and its catch block turns that into a logged
		// warning.
		sessions = (ConcurrentMap<String,SessionEntity>)sharedCache.getMap("sessions");
		
		if (blockEnabled) {
			// The cast assumes the map is an Infinispan Cache. If it is not, a ClassCastException
			// leaves initialize and bean creation fails.
			Cache<String, SessionEntity> c = (Cache<String, SessionEntity>) sessions;
			c.addListener(eventListener);
		}
	}
	
	public void store(String mac, SessionEntity session)
	{
		log.trace("start store(mac=" + mac + "session=" + session + ")");
		
		try {
			sessions.put(mac, session);
		}
		catch(Exception ex) {
			log.warn("Failed to store session for mac=" + mac + ": " + ex.getMessage());
		}
	}

	/**
	 * @return null if no matching entry found
	 */
	public SessionEntity get(String mac)
	{
		SessionEntity session = null;
		try {
			session = sessions.get(mac);
			log.trace("get(mac=" + mac + ") -> " + session);
			
			return session;
		}
		catch(Exception ex) {
			log.warn("Failed to get session for mac="+ mac + ": " + ex.getMessage());
			
			return null;
		}
	}

	public void disconnected(String mac, String serverUrl)
	{
		log.debug("start disconnected(" + mac + ", " + serverUrl + ")");
		
		try {
			SessionEntity session = sessions.get(mac);
			if (session != null)
			{
				// Only a session whose stored server URL equals the given one is marked
				// disconnected. A null serverUrl, or a session now held by another server, leaves
				// the entry untouched. For example, if the stored URL is A and the call passes B,
				// nothing changes.
				if (serverUrl != null && serverUrl.equals(session.getServerUrl()))
				{
					log.debug("setting disconnected to true");
					session.setConnected(false);
					// Writes the modified entity back with put, so the map holds the change rather
					// than only the local object.
					sessions.put(mac, session);
				}
			}
		}
		catch(Exception ex) {
			log.warn("Failed to disconnect session with mac="+ mac + ", serverUrl=" + serverUrl + ": " + ex.getMessage());
		}
	}
	
	/**
	 * Nop.
	 */
	public void disconnected(String serverUrl) {
	}

	public void registered(String mac, boolean registered)
	{
		log.trace("start registered(mac=" + mac + ", registered=" + registered + ")");
		
		try {
			SessionEntity session = sessions.get(mac);
			if (session == null)
			{
				// A missing session is not created here; the call only logs and returns.
				log.warn("Trying to set registered=" + registered + " for non-existent device with mac=" + mac);
				return;
			}
			session.setRegistered(registered);
			sessions.put(mac, session);
		}
		catch(Exception ex) {
			log.warn("Failed to set registered=" + registered + " for session with mac="+ mac + ": " + ex.getMessage());
		}
	}

	/**
	 * @return false if not found
	 */
	public boolean isDeviceRegisterd(String mac)
	{
		try {
			SessionEntity session = sessions.get(mac);
			// An absent entry counts as not registered.
			return (session != null) && session.isDeviceRegistered();
		}
		catch(Exception ex) {
			log.warn("Failed to check if device with mac="+ mac + " is registered" + ": " + ex.getMessage());
			return false;
		}
	}

	public void remove(String mac)
	{
		log.trace("start remove(mac=" + mac + ")");
		
		try {
			sessions.remove(mac);
		}
		catch(Exception ex) {
			log.warn("Failed to remove session with mac="+ mac + ": " + ex.getMessage());
		}
	}
	
	public Collection<SessionEntity> getSessions()
	{
		log.trace("start getSessions()");
		
		try {
			// Returns the map's live values view, not a copy. It returns null on failure, so
			// callers must check for it.
			return sessions.values();
		}
		catch(Exception ex) {
			log.warn("Failed to get sessions: " + ex.getMessage());
			return null;
		}
	}
}
