/*
 * Implements SharedCache on an injected Infinispan EmbeddedCacheManager. getMap hands back caches
 * without checking they exist, while countEntries and listKeys go through a guard that raises
 * CACHE_NOT_FOUND for names the manager does not list. getInfo gathers this node's address, the
 * cluster members and the cache names into a SharedCacheInfo.
 */
package com.weldenor.util;

import com.weldenor.gdserver.rest.model.SharedCacheInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.remoting.transport.Address;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared cache over the Infinispan cache manager of this node.
 */
public class SharedCacheInfinispan implements SharedCache {

    @Autowired
    private EmbeddedCacheManager cacheManager;

    @Override
    @SuppressWarnings("rawtypes")
    public ConcurrentMap getMap(String name) {
        // No existence check here, so unknown names are left to the manager's getCache.
        return cacheManager.getCache(name);
    }

    @Override
    public int countEntries(String cacheName) throws SharedCacheException {
        return getExistingCache(cacheName).size();
    }

    @Override
    public Set<String> listKeys(String cacheName) throws SharedCacheException {
        Set<String> keys = new HashSet<>();
        for (Object key : getExistingCache(cacheName).keySet()) {
            // Keys of any type are reduced to their toString form, so two distinct keys with equal
            // text collapse into one entry.
            keys.add(key.toString());
        }
        return keys;
    }

    private Cache<Object, Object> getExistingCache(String cacheName) throws SharedCacheException {
        // Checking getCacheNames first keeps getCache from being asked for a name the manager does
        // not list.
        if (!cacheManager.getCacheNames().contains(cacheName)) {
            throw new SharedCacheException(SharedCacheException.ErrorCode.CACHE_NOT_FOUND);
        }
        return cacheManager.getCache(cacheName);
    }

    @Override
    public SharedCacheInfo getInfo() {
        SharedCacheInfo info = new SharedCacheInfo();
        // Both are null-guarded: a missing address gives a null field, and missing members give an
        // empty list.
        info.setAddress(cacheManager.getAddress() == null ? null : cacheManager.getAddress().toString());
        List<String> members = new ArrayList<>();
        if (cacheManager.getMembers() != null) {
            for (Address member : cacheManager.getMembers()) {
                members.add(member.toString());
            }
        }
        info.setMembers(members);
        info.setCacheNames(cacheManager.getCacheNames());
        return info;
    }

    @Override
    public void stop() {
        cacheManager.stop();
    }
}
