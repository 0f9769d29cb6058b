/*
 * Snapshot of a shared cache node, filled by SharedCacheInfinispan.getInfo from its cache manager.
 */
package com.weldenor.gdserver.rest.model;

import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class SharedCacheInfo {
    private String address;
    private List<String> members;
    private Set<String> cacheNames;
}
