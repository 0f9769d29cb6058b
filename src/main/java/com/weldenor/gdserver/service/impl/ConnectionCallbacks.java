/*
 * Listens to the gateway device connection and turns device events into stored sessions and queued
 * application-server messages. On connect, it stores the connection's prepared session in the
 * session DAO. It then queues a CONNECTED message and a registration flag according to the
 * previously stored session. On disconnect, it queues DISCONNECTED only for registered devices and
 * always marks the session disconnected. Received logs are forwarded as LOGS messages.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.dao.SessionDao;
import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.rest.model.Message;
import com.weldenor.gdserver.service.RegistrationInfoService;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;
import belrabex.GatewayDeviceConnectionListener;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

@Service
public class ConnectionCallbacks implements GatewayDeviceConnectionListener {
	private static Logger log = Logger.getLogger(ConnectionCallbacks.class);
    /**
     * A named logger that gets one line per connect and disconnect, separate from the class
     * logger.
     */
    private static Logger connectionsLog = Logger.getLogger("connectionsLog");
	private DaoFactory daoFactory;
	private SessionDao sessionDao;
	private GatewayDeviceConnection connection;
	private AppServerConnector appServerConnector;
	private RegistrationInfoService registrationInfoService;

	@Autowired  @Required
	public void setDaoFactory(DaoFactory daoFactory) {
		this.daoFactory = daoFactory;
	}

	@Autowired @Required
	public void setConnection(GatewayDeviceConnection connection) {
		this.connection = connection;
	}

	@Autowired @Required
	public void setAppServerConnector(AppServerConnector appServerConnector) {
		this.appServerConnector = appServerConnector;
	}

	@Autowired @Required
	public void setRegistrationInfoService(RegistrationInfoService registrationInfoService) {
		this.registrationInfoService = registrationInfoService;
	}

	@PostConstruct
	public void initialize() {
		// Runs after all setters have been injected. The DAO is fetched before the listener is
		// registered, so callbacks never see a null sessionDao.
		sessionDao = daoFactory.getSessionDao();
		connection.addListener(this);
	}

	@Override
	public void connected(String mac, String publicIpAddress, String localIpAddress, String serialNumber, String restUrl) {
		log.debug("start connected(mac=" + mac + ", publicIpAddress=" + publicIpAddress +
				", localIpAddress=" + localIpAddress + ", serialNumber=" + serialNumber + 
				", restUrl=" + restUrl + ")");
        connectionsLog.info("Device " + mac + "/" + publicIpAddress + "/" + serialNumber + " connected.");
		handleConnected(mac, publicIpAddress, localIpAddress, restUrl);
	}

	void handleConnected(String mac, String publicIpAddress, String localIpAddress, String restUrl) {
		log.debug("start handleConnected(mac=" + mac + ", publicIpAddress=" + publicIpAddress +
				", localIpAddress=" + localIpAddress + ", restUrl=" + restUrl + ")");
		// If the device has already gone, nothing is stored and no message is sent.
		GatewayDevice device = connection.findById(mac);
		if (device == null) return;		//ok, may already be disconnected
		// Read before storeSession overwrites the entry, so it reflects the previous state that
		// decides new versus known device.
		SessionEntity session = sessionDao.get(mac);
		log.trace("session: " + session);
		// Throws when no prepared session exists. In that case no message or registration flag is
		// sent for this connection.
		storeSession(mac);

		if (session == null) {	//probably new?
			// With no earlier session, the CONNECTED message has no REGISTERED parameter and the
			// device is reported as not registered.
			appServerConnector.addMessage(getConnectedMsg(mac, publicIpAddress, localIpAddress, restUrl, null));

			registrationInfoService.sendIsRegistered(mac, false);	//default value
		} else {
			// An explicitly stored registered value for a device that is not registered suppresses
			// the CONNECTED message entirely.
			if(session.getRegistered() != null && !session.isDeviceRegistered()) {
				log.debug("Device " + mac + " is not registered. Connected message will not be send...");
				registrationInfoService.sendIsRegistered(mac, false);
			} else {
				log.debug("Device " + mac + " is registered. Sending connected message...");
				appServerConnector.addMessage(getConnectedMsg(mac, publicIpAddress, localIpAddress, restUrl, session.getRegistered()));

				// !FALSE.equals yields true for both TRUE and null, so a known session with no
				// stored flag is reported as registered.
				registrationInfoService.sendIsRegistered(mac, !Boolean.FALSE.equals(session.getRegistered()));
			}
		}
	}

	private Message getConnectedMsg(String mac, String publicIpAddress, String localIpAddress, String restUrl, Boolean registerd) {
		Message msg = new Message(Message.Type.CONNECTED, mac);
		msg.setParam(Message.Param.PUBLIC_IP_ADDRESS, publicIpAddress);
		msg.setParam(Message.Param.LOCAL_IP_ADDRESS, localIpAddress);
		msg.setParam(Message.Param.REST_URL, restUrl);

		// A null flag leaves the REGISTERED parameter out instead of sending the text "null".
		if (registerd != null) {
			msg.setParam(Message.Param.REGISTERED, registerd.toString());
		}

		return msg;
	}

	private void storeSession(String mac) {
		SessionEntity sessionEntity = connection.takePreparedSession(mac);
		if (sessionEntity == null) {
			throw new RuntimeException("Session for mac=" + mac + " is not prepared");
		}
		log.debug("Storing prepared session, mac=" + mac + ", " + sessionEntity.dump());
		sessionDao.store(mac, sessionEntity);
	}

	@Override
	public void disconnected(String mac, String publicIpAddress, String serialNumber, String reason, String restUrl) {
        connectionsLog.info("Device " + mac + "/" + publicIpAddress + "/" + serialNumber + " disconnected (" + reason + ")");

		handleDisconnected(mac, publicIpAddress, reason, restUrl);
	}

	void handleDisconnected(String mac, String publicIpAddress, String reason, String restUrl) {
		log.trace("start handleDisconnected(mac=" + mac + ", publicIpAddress=" + publicIpAddress + 
				", reason=" + reason + ", restUrl=" + restUrl + ")");
		SessionEntity session = sessionDao.get(mac);
		// Only registered devices produce a DISCONNECTED message. The DAO update below happens for
		// every device, including ones with no session.
		if (session != null && session.isDeviceRegistered()) {
			appServerConnector.addMessage(getDisconnectedMsg(mac, publicIpAddress, reason, restUrl));
		}
		sessionDao.disconnected(mac, restUrl);
	}

	private Message getDisconnectedMsg(String mac, String publicIpAddress, String reason, String restUrl) {
		Message msg = new Message(Message.Type.DISCONNECTED, mac);
		msg.setParam(Message.Param.PUBLIC_IP_ADDRESS, publicIpAddress);
		msg.setParam(Message.Param.REASON, reason);
		msg.setParam(Message.Param.REST_URL, restUrl);
		return msg;
	}

	@Override
	public void receivedLogs(String mac, String logs) {
		appServerConnector.addMessage(getLogMsg(mac, logs));
	}

	private Message getLogMsg(String mac, String logs) {
		Message msg = new Message(Message.Type.LOGS, mac);
		msg.setParam(Message.Param.VALUE, logs);
		return msg;
	}

    @Override
    public void keepAliveReceived(String mac) {
    
	//keepalive message received from device with HA-ID == mac
    }
}
