package com.weldenor.util;

import com.weldenor.gdserver.rest.model.SharedCacheInfo;

import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Named maps shared by the cluster nodes.
 */
public interface SharedCache {

    /**
     * The named cache itself, so that callers may add listeners to it.
     */
    @SuppressWarnings("rawtypes")
    ConcurrentMap getMap(String name);

    int countEntries(String cacheName) throws SharedCacheException;

    Set<String> listKeys(String cacheName) throws SharedCacheException;

    SharedCacheInfo getInfo();

    void stop();
}
