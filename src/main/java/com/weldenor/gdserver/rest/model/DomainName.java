/*
 * A domain name assigned to a device, marked as a public or local address type, with the date it
 * was last activated.
 */
package com.weldenor.gdserver.rest.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@Data @NoArgsConstructor @AllArgsConstructor
public class DomainName {

    public enum AddressType {
        PUBLIC, LOCAL
    }

    private String name;
    private String mac;
    private AddressType type;
    /**
     * Written as text through DateSerializer.
     */
    @JsonSerialize(using=DateSerializer.class)
    private Date lastActivationDate;
}
