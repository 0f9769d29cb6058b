package belrabex.execcmd;

import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.SenderInterface;
import belrabex.Utility;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Runs a command on a device: tag 80 carries the command, the device answers with tag 81 output
 * frames and a tag 82 frame holding the 4-byte exit status. Prototype scope: one command per
 * instance at a time.
 */
@Service
@Scope("prototype")
public class ExecCmdService implements SenderInterface {

	private static Logger log = Logger.getLogger(ExecCmdService.class);

	private GatewayDeviceConnectionInterface connection;
	/**
	 * Seconds to wait for the exit status, 20 by default.
	 */
	private long timeout = 20;
	private CountDownLatch done;
	private ByteArrayOutputStream output;
	private CmdResult result;
	private volatile boolean disconnected;

	@Autowired
	public ExecCmdService(GatewayDeviceConnectionInterface connection) {
		this.connection = connection;
	}

	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return the command's output and status, null when the device is not connected, disconnects
	 * or does not finish within the timeout
	 */
	public CmdResult executeCommand(String deviceId, String command) {
		log.debug("start executeCommand(deviceId=" + deviceId + ", command=" + command + ")");
		done = new CountDownLatch(1);
		output = new ByteArrayOutputStream();
		result = null;
		long sessionId = connection.createSession(deviceId, this);
		if (sessionId == 0) {
			return null;
		}
		try {
			if (connection.send(GatewayDeviceConnection.ExecCmdTag, sessionId, command.getBytes(StandardCharsets.UTF_8)) != GDErrorCode.NoError
					|| !done.await(timeout, TimeUnit.SECONDS)) {
				log.info("Command on device " + deviceId + " failed or timed out");
			}
		} catch (InterruptedException e) {
			log.debug("Waiting for command interrupted");
		}
		if (!disconnected) {
			connection.destroySession(sessionId);
		}
		return result;
	}

	@Override
	public void receivedData(String deviceId, int tag, long sessionId, byte[] data) {
		if (tag == GatewayDeviceConnection.ExecOutputTag) {
			output.write(data, 0, data.length);
		} else if (tag == GatewayDeviceConnection.ExecStatusTag) {
			result = new CmdResult(new String(output.toByteArray(), StandardCharsets.UTF_8), Utility.byteArrayToInt(data, 0, 4));
			done.countDown();
		} else {
			log.warn("Unexpected tag " + tag + " from device " + deviceId);
		}
	}

	@Override
	public void deviceDisconnected(String deviceId) {
		disconnected = true;
		done.countDown();
	}
}
