/*
 * Contract for adding, fetching, removing and resolving domain-name entries; add binds a name to a
 * MAC and address type, and every operation may throw DomainNameServiceException.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.service.impl.DomainNameValue;

public interface DomainNameService {

	void add(String domainName, String mac, DomainName.AddressType addressType) throws DomainNameServiceException;

	DomainNameValue get(String domainName) throws DomainNameServiceException;

	void remove(String domainName) throws DomainNameServiceException;

	String resolve(String domainName) throws DomainNameServiceException;
	
}
