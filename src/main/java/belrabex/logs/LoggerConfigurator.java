/*
 * Sends a logger configuration string to a gateway device and hands the device's status reply to a
 * receiver. createSession opens a connection session, stores the receiver under its session ID and
 * passes the session to sessionAdd. send must follow createSession, because it refuses IDs it has
 * not stored. receivedData turns the reply into SUCCESS or ERROR and then ends the session, while
 * sessionDisconnected tells the receiver that the device went away. The sessionHandlers map is
 * shared by these callbacks and is locked on each access.
 */
package belrabex.logs;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LoggerConfigurator extends Application implements
		LoggerConfiguratorInterface {

	/**
	 * Tag under which the configuration payload is sent to the device.
	 */
	private static final int CONFIGURELOGS_TAG = 21;

	private static Logger log = Logger.getLogger(LoggerConfigurator.class);
	private GatewayDeviceConnectionInterface connection;
	/**
	 * Maps each session ID to the receiver waiting for that session's answer; sessionDisconnected
	 * removes the entry.
	 */
	private HashMap<Long, LoggerConfiguratorReceiverInterface> sessionHandlers = new HashMap<Long, LoggerConfiguratorReceiverInterface>();

	@Autowired
	public LoggerConfigurator(GatewayDeviceConnectionInterface connection) {
		this.connection = connection;
	}

	@Override
	protected void sessionDisconnected(String deviceId, Long sessionId) {
		synchronized (sessionHandlers) {
			// Removing under the lock means deviceDisconnected is called only if the receiver was
			// still stored.
			LoggerConfiguratorReceiverInterface receiver = sessionHandlers
					.remove(sessionId);
			if (receiver != null) {
				receiver.deviceDisconnected();
			}
		}
	}

	@Override
	public void receivedData(String deviceId, int tag, long sessionId,
			byte[] data) {
		LoggerConfiguratorReceiverInterface response;
		synchronized (sessionHandlers) {
			response = sessionHandlers.get(sessionId);
		}

		// Data for a session with no stored receiver is dropped.
		if (response == null) {
			return;
		}

		// tag 0 carries the status reply; first byte non-zero means error
		if (tag == GatewayDeviceConnection.StatusTag) {
			if (data[0] != 0) {
				log.warn("LoggerConfigurator got Status Error (" + data[0]
						+ ") from GD.");
				response.received(LoggerConfigurationStatus.ERROR);
			} else {
				response.received(LoggerConfigurationStatus.SUCCESS);
			}

		} else {
			log.warn("Received unexpected identifier: " + tag + ".");
		}

		// Reached for every tag, so an unexpected tag also ends the session without the receiver
		// being told.
		sessionDelete(sessionId);

	}

	@Override
	public long createSession(String deviceID,
			LoggerConfiguratorReceiverInterface receiver) {
		long sessionID = connection.createSession(deviceID, this);
		// Session ID 0 means the connection could not open a session, so nothing is stored and 0
		// goes back to the caller.
		if (sessionID != 0) {
			synchronized (sessionHandlers) {
				sessionHandlers.put(sessionID, receiver);
			}

			sessionAdd(deviceID, sessionID);
		}

		return sessionID;
	}

	@Override
	public GDErrorCode send(long sessionID, String loggerConfiguration) {
		log.debug("start send(sessionID=" + sessionID + ", loggerConfiguration="
				+ loggerConfiguration + ")");
		synchronized (sessionHandlers) {
			if (!sessionHandlers.containsKey(sessionID) || sessionID == 0) {
				log.warn("No device connected.");

				return GDErrorCode.WrongSessionID;
			}
		}

		byte[] payload = preparePayload(loggerConfiguration);

		GDErrorCode status = connection.send(CONFIGURELOGS_TAG, sessionID,
				payload);
		log.debug("exit send(sessionID=" + sessionID + ", loggerConfiguration="
				+ loggerConfiguration + "): " + status);
		return status;
	}

	private byte[] preparePayload(String loggerConfiguration) {
		return Utility.stringToByteArray(loggerConfiguration);
	}
}
