package belrabex.logs;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;

/**
 * Gets a device's answer to a logger configuration.
 */
public interface LoggerConfiguratorReceiverInterface {

    void received(LoggerConfigurationStatus status);

    void deviceDisconnected();
}
