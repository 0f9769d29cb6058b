/*
 * Opens a session on a device and sends it a logger configuration, returning the send result.
 */
package belrabex.logs;

import belrabex.GDErrorCode;

/**
 * Sends logger configurations to devices.
 */
public interface LoggerConfiguratorInterface {

    long createSession(String deviceID, LoggerConfiguratorReceiverInterface receiver);

    GDErrorCode send(long sessionID, String loggerConfiguration);
}
