/*
 * Turns the asynchronous logger configuration exchange into a blocking call. configureLogs opens a
 * session with itself as the receiver and sends the configuration. It then waits on a latch until
 * received or deviceDisconnected counts it down, or until the timeout passes. Each instance holds
 * one call's latch and status, and the prototype scope gives each injection its own instance.
 */
package belrabex.logs;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;

import belrabex.GDErrorCode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class LoggerConfiguratorService implements
		LoggerConfiguratorReceiverInterface {

	private static Logger log = Logger
			.getLogger(LoggerConfiguratorService.class);

	private LoggerConfiguratorInterface loggerConfiguratorInterface;
	private CountDownLatch latch;
	private LoggerConfigurationStatus status = null;
	/**
	 * Seconds to wait for the answer; setTimeout changes it for later calls.
	 */
	private long timeout = 20;

	@Autowired
	public LoggerConfiguratorService(
			LoggerConfiguratorInterface loggerConfiguratorInterface) {
		this.loggerConfiguratorInterface = loggerConfiguratorInterface;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public LoggerConfigurationStatus configureLogs(String deviceID,
			String logsConfiguration) {
		log.debug("start configureLogs(deviceID=" + deviceID
				+ ", logsConfiguration=" + logsConfiguration + ")");

		// Counted down exactly once, by either received or deviceDisconnected. Made before
		// createSession, because a disconnect can call deviceDisconnected before send returns.
		latch = new CountDownLatch(1);
		long sessionID = loggerConfiguratorInterface.createSession(deviceID,
				this);
		// A session ID of 0 means no session was opened, so no answer can come and the wait is
		// skipped.
		if (sessionID == 0) {
			log.warn("Failed to configure logger for deviceID " + deviceID
					+ ". Device is not connected!");
			return LoggerConfigurationStatus.ERROR;
		}


		if (loggerConfiguratorInterface.send(sessionID, logsConfiguration) != GDErrorCode.NoError) {
			log.warn("Error ocured during configuration gateway client logger!");
			return LoggerConfigurationStatus.ERROR;
		}

		try {
			latch.await(timeout, TimeUnit.SECONDS);
			// await returns after the timeout either way, so the count tells a reply (0) from a
			// timeout (still 1). For example, with a timeout of 20 and no reply, the count stays 1
			// and FAILED_NOANSWER is returned.
			if (latch.getCount() > 0) {
				log.warn("ConfigureGCLogsService has timed out while waiting for response");
				return LoggerConfigurationStatus.FAILED_NOANSWER;
			}
		} catch (InterruptedException e) {
			// The caller sees the interrupt, and no answer came.
			Thread.currentThread().interrupt();
			return LoggerConfigurationStatus.FAILED_NOANSWER;
		}
		log.trace("exit configureLogs(deviceID=" + deviceID
				+ ", logsConfiguration=" + logsConfiguration + "): "
				+ status + ".");
		return status;
	}

	@Override
	public void received(LoggerConfigurationStatus status) {
		this.status = status;
		latch.countDown();
	}

	@Override
	public void deviceDisconnected() {
		// A disconnect before the reply counts as an error, not as a timeout.
		status = LoggerConfigurationStatus.ERROR;
		latch.countDown();
	}

}
