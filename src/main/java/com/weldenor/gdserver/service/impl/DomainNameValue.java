/*
 * Serializable value stored per domain name, holding the device MAC, which address type to resolve
 * to, and when the entry was added; Lombok generates accessors and both constructors.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.rest.model.DateSerializer;
import com.weldenor.gdserver.rest.model.DomainName;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@Data @NoArgsConstructor @AllArgsConstructor
public class DomainNameValue implements Serializable {
    private static final long serialVersionUID = -492329287470303103L;

    private String mac;
    private DomainName.AddressType type;
    /**
     * Written through DateSerializer when the value is turned into JSON.
     */
    @JsonSerialize(using=DateSerializer.class)
    private Date lastActivationDate;
}
