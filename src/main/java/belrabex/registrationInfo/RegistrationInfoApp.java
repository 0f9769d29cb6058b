/*
 * Tells a gateway device whether it is registered. sendIsRegistered(mac, isRegistered) picks one
 * of two sends. Each send is a single message without a session, addressed to the device's MAC,
 * with a tag for either registered or not registered. A failed send is logged at info level and
 * swallowed, so callers get no result.
 */
package belrabex.registrationInfo;

import com.weldenor.gdserver.service.RegistrationInfoService;

import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.SenderInterface;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

@Service
public class RegistrationInfoApp implements SenderInterface, RegistrationInfoService {

	private static Logger log = Logger.getLogger(RegistrationInfoApp.class);

	private GatewayDeviceConnectionInterface gatewayDeviceConnection;

	@Autowired
	@Required
	public void setGatewayDeviceConnection(
			GatewayDeviceConnection gatewayDeviceConnection) {
		this.gatewayDeviceConnection = gatewayDeviceConnection;
	}

	@Override
	public void receivedData(String deviceId, int tag, long sessionId, byte[] data) {
		if(tag != GatewayDeviceConnection.IsRegisteredRespTag && tag != GatewayDeviceConnection.IsNotRegisteredRespTag) {
			return;
		}
	}

	@Override
	public void deviceDisconnected(String deviceId) {

	}

	@Override
	public void sendIsRegistered(String mac, boolean isRegistered) {
		if (isRegistered) {
			sendIsRegistered(mac);
		} else {
			sendIsNotRegistered(mac);
		}
	}

	public void sendIsRegistered(String mac) {
		try {
			// Tag 0x2A with the MAC and no payload. A failed send or an exception is only logged.
			// The caller learns of neither.
			GDErrorCode error = gatewayDeviceConnection.sendSimpleWithoutSession(GatewayDeviceConnection.IsRegisteredTag, mac, null);
			if(error != GDErrorCode.NoError) {
				log.info("Failed to inform GC it's registered mac=" + mac);
				return;
			}
		} catch(Exception e) {
			log.info("Failed to inform GC it's registered mac=" + mac + ": " + e.getMessage());
			return;
		}

		return;
	}

	public void sendIsNotRegistered(String mac) {
		try {
			// Follows the same pattern as sendIsRegistered, but with the not-registered tag; a
			// result other than NoError and any exception both end in a log line only.
			GDErrorCode error = gatewayDeviceConnection.sendSimpleWithoutSession(GatewayDeviceConnection.IsNotRegisteredTag, mac, null);
			if(error != GDErrorCode.NoError) {
				log.info("Failed to inform GC it's not registered mac=" + mac);
				return;
			}
		} catch(Exception e) {
			log.info("Failed to inform GC it's not registered mac=" + mac + ": " + e.getMessage());
			return;
		}

		return;
	}
}
