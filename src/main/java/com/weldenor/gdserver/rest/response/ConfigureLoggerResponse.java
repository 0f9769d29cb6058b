/*
 * Response for configuring a device logger: failure with an input error code, or a derived status
 * plus the detailed configuration status.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;

import lombok.Getter;

@Getter
public class ConfigureLoggerResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_LOGGER_CONFIGURATION
    }

    private LoggerConfigurationStatus configurationStatus;

    public ConfigureLoggerResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public ConfigureLoggerResponse(LoggerConfigurationStatus configurationStatus) {
        // Any configuration status other than SUCCESS, null included, maps to FAILURE while the
        // detailed status is still kept.
        super(configurationStatus == LoggerConfigurationStatus.SUCCESS ? Status.SUCCESS : Status.FAILURE);
        this.configurationStatus = configurationStatus;
    }
}
