package com.weldenor.gdserver.db.dao;

import com.weldenor.gdserver.db.entity.SessionEntity;

import java.util.Collection;

/**
 * Storage of the devices' sessions, keyed by device id (mac or HA-ID).
 */
public interface SessionDao
{
	void store(String mac, SessionEntity session);

	SessionEntity get(String mac);

	void disconnected(String mac, String serverUrl);

	void disconnected(String serverUrl);

	void registered(String mac, boolean registered);

	boolean isDeviceRegisterd(String mac);

	void remove(String mac);

	Collection<SessionEntity> getSessions();
}
