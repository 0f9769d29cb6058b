/*
 * Outcome of sending a logger configuration, including the case where the device never answered.
 */
package com.weldenor.gdserver.rest.model;

public enum LoggerConfigurationStatus {
    SUCCESS, ERROR, FAILED_NOANSWER
}
