/*
 * Carries a map of string keys to boolean flags, with Lombok accessors.
 */
package com.weldenor.gdserver.rest.model;

import java.util.Map;

import lombok.Data;

@Data
public class RegisteredBatch {
    private Map<String, Boolean> batch;
}
