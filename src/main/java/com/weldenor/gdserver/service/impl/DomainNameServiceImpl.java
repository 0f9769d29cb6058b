/*
 * Keeps a case-insensitive map from domain names to a device MAC and an address type in a
 * SharedCache map named "dns". It resolves a name to that device's current public or local IP
 * taken from its stored session. add, get and remove lowercase the name and wrap any cache
 * exception in DomainNameServiceException. resolve also strips a trailing dot, then joins the map
 * entry with the session DAO. It returns null whenever a link in that chain is missing.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.service.DomainNameService;
import com.weldenor.gdserver.service.DomainNameServiceException;
import com.weldenor.gdserver.util.ExceptionsTrigger;
import com.weldenor.util.SharedCache;

import java.util.Date;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

@Service
public class DomainNameServiceImpl implements DomainNameService {
    private static Logger log = Logger.getLogger(DomainNameServiceImpl.class);

    private SharedCache sharedCache;
    private DaoFactory daoFactory;

    /**
     * Null until initialize runs, and every method below dereferences it. Keys are always stored
     * lowercased.
     */
    private Map<String, DomainNameValue> domainNames;

    @Autowired @Required
    public void setSharedCache(SharedCache sharedCache) {
        this.sharedCache = sharedCache;
    }

    @Autowired @Required
    public void setDaoFactory(DaoFactory daoFactory) {
        this.daoFactory = daoFactory;
    }

    @PostConstruct
    public void initialize() {
        domainNames = sharedCache.getMap("dns");
    }

    @Override
    public void add(String name, String mac, DomainName.AddressType type) throws DomainNameServiceException {
        log.trace("start add(name=" + name + ", mac=" + mac + ", type=" + type + ")");

        ExceptionsTrigger.throwIfNull(name, new NullPointerException("name"));
        ExceptionsTrigger.throwIfNull(mac, new NullPointerException("mac"));
        ExceptionsTrigger.throwIfNull(type, new NullPointerException("type"));

        // Lowercasing makes "Home.Lan" and "home.lan" one entry. put replaces any earlier value
        // and its activation date.
        name = name.toLowerCase();
        try {
            domainNames.put(name, new DomainNameValue(mac, type, new Date()));
        } catch (Exception ex) {
            log.warn("Failed to add domain name with name=" + name + ", mac=" + mac + ", type=" + type + ": " + ex.getMessage());
            throw new DomainNameServiceException(ex.getMessage());
        }
    }

    @Override
    public DomainNameValue get(String name) throws DomainNameServiceException {
        log.trace("start add(name=" + name + ")");

        ExceptionsTrigger.throwIfNull(name, new NullPointerException("name"));

        name = name.toLowerCase();
        try {
            // Returns null for an unknown name. resolve treats that as "not found".
            return domainNames.get(name);
        } catch (Exception ex) {
            log.warn("Failed to get domain name with name=" + name + ": " + ex.getMessage());
            throw new DomainNameServiceException(ex.getMessage());
        }
    }

    @Override
    public void remove(String name) throws DomainNameServiceException {
        log.trace("start remove(name=" + name + ")");

        ExceptionsTrigger.throwIfNull(name, new NullPointerException("name"));
        
        name = name.toLowerCase();
        try {
            domainNames.remove(name);
        } catch (Exception ex) {
            log.warn("Failed to remove domain name with name=" + name + ": " + ex.getMessage());
            throw new DomainNameServiceException(ex.getMessage());
        }
    }

    @Override
    public String resolve(String name) throws DomainNameServiceException {
        log.trace("start resolve(name=" + name + ")");
        ExceptionsTrigger.throwIfNull(name, new NullPointerException("name"));
        // The trailing dot is stripped here. get lowercases the name a second time, which has no
        // further effect.
        String normalizedName = normalizeName(name);
        log.trace("lookup normalized: '" + normalizedName + "'");
        DomainNameValue value = get(normalizedName);
        if (value == null) {
            log.debug("Not found domain name value for name='" + normalizedName + "'.");
            return null;
        }

        // The entry's MAC is the session DAO key, so a device with no stored session resolves to
        // null.
        SessionEntity session = daoFactory.getSessionDao().get(value.getMac());
        if (session == null) {
            log.debug("Not session for device with mac=" + value.getMac() + ".");
            return null;
        } 

        if (value.getType() == null) {
            log.warn(String.format("Domain %s has null address type.", name));
            return null;
        }

        // PUBLIC maps to the session's public IP and LOCAL to its local IP. Any other type is
        // logged and yields null.
        switch (value.getType()) {
        case PUBLIC:
            return session.getPublicIp();
        case LOCAL:
            return session.getLocalIp();
        default: 
            log.warn(String.format("Domain %s has unsupported address type: %s", name, value.getType()));
            return null;
        }
    }

    private String normalizeName(String name) {
        // Only one trailing dot is removed. For example, "Dev.Lan." becomes "dev.lan", while "a.."
        // becomes "a.".
        String result = name.endsWith(".") ? 
                            name.substring(0, name.length() - 1) :
                            name;

        return result.toLowerCase();
    }
}
