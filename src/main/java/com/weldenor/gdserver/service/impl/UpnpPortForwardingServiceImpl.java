package com.weldenor.gdserver.service.impl;

import com.google.gson.Gson;
import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.rest.model.Message;
import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.SetUpUpnpForwardingResponse;
import com.weldenor.gdserver.service.PortForwardingConfigurationQueue;
import com.weldenor.gdserver.service.UpnpPortForwardingService;
import com.weldenor.gdserver.util.Utils;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;
import belrabex.upnp.UPnPApp;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link UpnpPortForwardingService}.
 * 
 */
@Service
@Scope("prototype")
public class UpnpPortForwardingServiceImpl implements UpnpPortForwardingService, UPnPApp.Callback {
    @Value("${UpnpPortForwarding.setup.timeout[s]:300}")
    private long setupForwardingTimeoutSeconds;
    @Value("${UpnpPortForwarding.verify.connectionTimeout[ms]:5000}")
    private int verifyConnectionTimeout;
    @Value("${UpnpPortForwarding.verify.socketTimeout[ms]:20000}")
    private int verifySocketTimeout;

    private static Logger log = Logger.getLogger(UpnpPortForwardingServiceImpl.class);

    private boolean upnpEnabled;

    private GatewayDeviceConnection gatewayDeviceConnection;
    private UPnPApp upnpApp;
    private Integer staticExternalPort;
    private AppServerConnector appServerConnector;

    private short portPoolBegin;
    private short portPoolEnd;
    private Order poolCheckOrder;

    private PortForwardingConfigurationQueue portForwardingConfigurationQueue;
    private CountDownLatch setupDoneLatch;
    private HttpProxySessions httpProxySessions;

    @Autowired
    private ThreadPoolTaskExecutor upnpPortForwardingTaskExecutor;

    @Autowired
    private HttpClient client;

    @Autowired
    @Required
    public void setHttpProxySessions(HttpProxySessions httpProxySessions) {
	this.httpProxySessions = httpProxySessions;
    }

    @Autowired
    @Required
    public void setUpnpApp(UPnPApp upnpApp) {
	this.upnpApp = upnpApp;
    }

    @Autowired
    @Required
    public void setGatewayDeviceConnection(GatewayDeviceConnection gatewayDeviceConnection) {
	this.gatewayDeviceConnection = gatewayDeviceConnection;
    }

    @Value("${gatewayClientService.upnpEnabled:true}")
    public void setUpnpEnabled(boolean upnpEnabled) {
	this.upnpEnabled = upnpEnabled;
    }

    @Value("${UpnpPortForwarding.staticExternalPort}")
    public void setStaticExternalPort(Integer staticExternalPort) {
	this.staticExternalPort = staticExternalPort;
    }

    /**
     * Pool bounds are shorts, so they must not exceed 32767; the defaults give 100 ports.
     */
    @Value("${UpnpPortForwarding.portPoolBegin:15800}")
    public void setPortPoolBegin(short portPoolBegin) {
	this.portPoolBegin = portPoolBegin;
    }

    @Value("${UpnpPortForwarding.portPoolEnd:15899}")
    public void setPortPoolEnd(short portPoolEnd) {
	this.portPoolEnd = portPoolEnd;
    }

    @Value("${UpnpPortForwarding.portPoolCheckOrder:asc}")
    public void setPoolCheckOrder(String poolCheckOrder) {
	this.poolCheckOrder = Order.parse(poolCheckOrder);
    }

    @Autowired
    @Required
    public void setAppServerConnector(AppServerConnector appServerConnector) {
	this.appServerConnector = appServerConnector;
    }

    @Autowired
    @Required
    public void setPortForwardingConfigurationQueue(PortForwardingConfigurationQueue portForwardingConfigurationQueue) {
	this.portForwardingConfigurationQueue = portForwardingConfigurationQueue;
    }
    
    /**
     * Registering after injection lets forwardingStatus receive results from the upnp app.
     */
    @PostConstruct
    public void initialize() {
	// register itself to be notified of status from upnp app
	upnpApp.registerCallback(this);
    }

    /**
     * Blocks the caller until a final forwarding state is saved or the timeout expires. Validation
     * failures in setUpForwardingImpl propagate before any waiting starts. The latch is held in a
     * field, so one bean instance should run one setup at a time; the prototype scope gives each
     * injection point its own instance.
     */
    @Override
    public void setUpForwarding(String mac, Integer upnpPort) {
	// create the latch first so a result delivered during setup is not lost
	setupDoneLatch = new CountDownLatch(1);
	// do checking stuff
	setUpForwardingImpl(mac, upnpPort);
	// wait for callback from upnp after setting up forwarding

	try {
	    // await returns false when no final state arrived within setupForwardingTimeoutSeconds
	    // (300 s by default). Either way the method returns, and the forwarding may still complete
	    // later through the callback.
	    if (!setupDoneLatch.await(setupForwardingTimeoutSeconds, TimeUnit.SECONDS)) {
		log.debug("Port forwarding configuration timed out for device " + mac + ".");
	    } else {
		log.trace("Port forwarding configuration succeeded and exiting.");
	    }
	} catch (InterruptedException e) {
	    // An interrupt ends the wait early without rethrowing; the interrupt flag is set again so
	    // the caller can tell it apart from a finished setup.
	    log.debug("Waiting for port forwarding configuration interrupted: " + e.getMessage());
	    Thread.currentThread().interrupt();
	}
    }

    /**
     * @return forwarding result; while the forwarding is still being checked the state is
     * {@link UpnpForwardingState#Checking} and the upnp callback does the final status saving
     */
    private SetUpUpnpForwardingResult setUpForwardingImpl(String mac, Integer upnpPort) {

	if (Utils.isBlank(mac)) {
	    throw new SetUpForwardingException(SetUpUpnpForwardingResponse.ErrorCode.NO_DEVICE_ID);
	}

	if (!upnpEnabled) {
	    // if forwarding is disabled
	    log.trace("start setUpForwarding(mac=" + mac + ") - UPNP is disabled");
	    throw new SetUpForwardingException(SetUpUpnpForwardingResponse.ErrorCode.FORWARDING_DISABLED);
	}

	log.debug("start setUpForwarding(mac=" + mac + ")");

	GatewayDevice device = gatewayDeviceConnection.findById(mac);

	if (device == null) {
	    // if device is not connected
	    throw new SetUpForwardingException(SetUpUpnpForwardingResponse.ErrorCode.DEVICE_NOT_CONNECTED);
	}

	if (device.hasUpnpIgd()) {

	    // Narrowing to short keeps the low 16 bits, so a stored port above 32767 becomes negative.
	    // A null or 0 port means there is no previous port, and the pool search starts.
	    short port = upnpPort != null ? (short) upnpPort.intValue() : 0;

	    if (port != 0) {
		log.debug("UPnP: checking if we can set up forwarding on old port...");
		device.setUpnpPort(port);
		device.setUpnpOldPort(true);

		if (!upnpApp.setupForwarding(mac, port)) {
		    log.debug("Failed to set up port forwarding cause commnication problem");
		    return forwardingStatusSave(device, 0, UpnpForwardingState.CommunicationProblem, 0);
		}

		return forwardingStatusSave(device, port, UpnpForwardingState.Checking, 0);
	    } else {
		log.debug("UPnP: setting new forwarding...");
		// A null poolCheckOrder, from a blank or unrecognised property, falls into the descending
		// branch here and in startUPnPCheckOnPool.
		device.setUpnpPort(poolCheckOrder == Order.ASC ? portPoolBegin : portPoolEnd);
		device.setUpnpOldPort(false);

		if (!upnpApp.setupForwarding(mac, device.getUpnpPort())) {
		    return forwardingStatusSave(device, 0, UpnpForwardingState.CommunicationProblem, 0);
		}

		// Port 0 is passed, but Checking leaves the device's port untouched, so the pool edge set
		// above stays for the callback to advance.
		return forwardingStatusSave(device, 0, UpnpForwardingState.Checking, 0);
	    }
	} else {
	    // There is no UPnP device, so no need to register with router.
	    // If we are using a single port, we don't need to check with router, just return).
	    short port = (short) staticExternalPort.intValue();
	    
	    // check if this port is reachable outside
	    UpnpForwardingState state = upnpApp.forwardingWorks(mac, port) ? UpnpForwardingState.Works
		    : UpnpForwardingState.CommunicationProblem;
	    // Without an IGD the result is final at once. The latch is counted down before
	    // setUpForwarding starts waiting, so await returns immediately.
	    return forwardingStatusSave(device, port, state, 0);
	}
    }

    /**
     * Saves the forwarding state to the device and notifies the app server of final states.
     * 
     * @param device
     *            the gateway device
     * @param port
     *            0 if no port
     * @param reason
     *            state of port forwarding. Any state other than {@link UpnpForwardingState#Works} clears the port.
     * @param statusCode
     *            router's status code
     * @return setUpUpnpForwardingResult DTO ready for response
     */
    private SetUpUpnpForwardingResult forwardingStatusSave(GatewayDevice device, int port, UpnpForwardingState reason,
	    int statusCode) {
	// Only Works keeps the port; every other state reports and stores 0.
	int upnp_port = 0;

	String reason_str = null;

	if (reason == UpnpForwardingState.Works) {
	    upnp_port = port;
	}

	switch (reason) {
	case Works:
	    reason_str = "Success";
	    break;
	case Checking:
	    reason_str = "Checking...";
	    break;
	case CommunicationProblem:
	    reason_str = "Communication Problem";
	    break;
	case EndOfPool:
	    reason_str = "All ports busy";
	    break;
	case UnhandledErrorCode:
	    reason_str = "Unhandled Error Code: " + statusCode;
	    break;
	default:
	    reason_str = "unknown problem";
	    break;
	}

	log.debug("UPnP: forwardingStatusSave: " + reason.name());

	// when checking, do not overwrite upnp_port field
	if (reason != UpnpForwardingState.Checking) {
	    device.setUpnpPort((short) upnp_port);
	}

	SetUpUpnpForwardingResult result = new SetUpUpnpForwardingResult();
	result.setUpnpPort(upnp_port);
	result.setState(reason);
	result.setStatusCode(statusCode);
	result.setReason(reason_str);
	result.setPublicIp(device.getPublicIpAddress());

	// Checking is an intermediate state, so the app server is not told and the latch stays closed
	// until the callback saves a final state.
	if (reason != UpnpForwardingState.Checking) {
	    notifyAppServer(device.getMac(), result);

	    countDownOnLatch();
	}
	return result;
    }

    /**
     * Callbacks can arrive when no setup has created a latch, hence the null check. Counting down
     * an already released latch has no effect.
     */
    private void countDownOnLatch() {
	// release waiting on timeout
	if (setupDoneLatch != null) {
	    setupDoneLatch.countDown();
	}
    }

    /**
     * Send app server new port forwarding settings
     * 
     * @param mac
     * @param status
     */
    private void notifyAppServer(String mac, SetUpUpnpForwardingResult status) {
	log.trace("start notifyAppServer(mac=" + mac + ", status=" + status + ")");

	// send the state of the forwarding to the server
	Gson gson = new Gson();

	String json = gson.toJson(status);

	Message msg = new Message(Message.Type.UPNP_STATUS, mac);
	msg.setParam(Message.Param.VALUE, json);

	// add this message to the queue
	appServerConnector.addMessage(msg);
    }

    /**
     * Callback from the upnp application with the result of a forwarding attempt.
     */
    @Override
    public void forwardingStatus(String id, String localIp, int statusCode, boolean works) {

	log.debug("start forwardingStatus(mac=" + id + ", localIp=" + localIp + ", statusCode=" + statusCode
		+ ", works=" + works + ")");

	// we need to know the participant so find the device first
	GatewayDevice device = gatewayDeviceConnection.findById(id);

	// Counting down here keeps a waiting setUpForwarding from sitting out the full timeout for a
	// device that is no longer connected.
	if (device == null) {
	    countDownOnLatch();
	    return;
	}

	// update status check time
	device.setUpnpLastCheck(System.currentTimeMillis());

	// valid port was found
	if (works) {
	    log.debug("forwardingStatus: works");
	    device.setLocalIpAddress(localIp);

	    // The device's current port is the one last requested, so that port is the one reported as
	    // working.
	    forwardingStatusSave(device, device.getUpnpPort(), UpnpForwardingState.Works, 0);
	} else {
	    // A negative status code ends with CommunicationProblem. Codes 0, 718 and 402 move on to
	    // the next pool port. Any other code ends with UnhandledErrorCode carrying that code.
	    log.debug("forwardingStatus: does not work");
	    // something bad happened
	    if (statusCode < 0) {
		log.debug("forwardingStatus: getStatusCode() < 0");
		// some problem with UPNP device communication
		forwardingStatusSave(device, 0, UpnpForwardingState.CommunicationProblem, 0);
	    } else if (statusCode == 0) {
		log.debug("forwardingStatus: getStatusCode() == 0");
		startUPnPCheckOnPool(device);
	    } else if (statusCode == 718 || statusCode == 402) {
		log.debug("forwardingStatus: code = " + statusCode);
		// try next port in pool
		startUPnPCheckOnPool(device);
	    } else {
		log.debug("forwardingStatus: router problem");
		forwardingStatusSave(device, 0, UpnpForwardingState.UnhandledErrorCode, statusCode);
	    }
	}
    }

    /**
     * Moves the device one port along the pool in poolCheckOrder direction and requests it. The
     * callback repeats this until a port works or the pool edge is reached. After an old port
     * fails, the search restarts one step outside the pool, so the edge is the first port tried.
     */
    private void startUPnPCheckOnPool(GatewayDevice device) {
	if (device.isUpnpOldPort()) {
	    log.debug("UPnP: starting checking on whole pool of ports...");
	    device.setUpnpPort((short) (poolCheckOrder == Order.ASC ? portPoolBegin - 1 : portPoolEnd + 1));
	    device.setUpnpOldPort(false);
	}
	if (poolCheckOrder == Order.ASC) {
	    // The port is advanced before the request. With the default 15800 to 15899 ascending, a
	    // failure on 15898 tries 15899, and a failure on 15899 ends with EndOfPool.
	    if (device.getUpnpPort() < portPoolEnd) {
		log.debug("forwardingStatus: upnp_port = " + device.getUpnpPort());
		// try again on next port
		// save last upnp port tried
		device.setUpnpPort((short) (device.getUpnpPort() + 1));

		if (!upnpApp.setupForwarding(device.getMac(), device.getUpnpPort())) {
		    log.debug("forwardingStatus: communication problem");
		    forwardingStatusSave(device, 0, UpnpForwardingState.CommunicationProblem, 0);
		}

	    } else {
		// clear port in device
		log.debug("forwardingStatus: end of pool");
		forwardingStatusSave(device, 0, UpnpForwardingState.EndOfPool, 0);
		// This reset comes after the save, which stored 0, so the next search starts from the pool
		// edge again.
		device.setUpnpPort(portPoolBegin);
	    }
	} else {
	    if (device.getUpnpPort() > portPoolBegin) {
		log.debug("forwardingStatus: upnp_port = " + device.getUpnpPort());
		// try again on previous port
		// save last upnp port tried
		device.setUpnpPort((short) (device.getUpnpPort() - 1));

		if (!upnpApp.setupForwarding(device.getMac(), device.getUpnpPort())) {
		    log.debug("forwardingStatus: communication problem");
		    forwardingStatusSave(device, 0, UpnpForwardingState.CommunicationProblem, 0);
		}

	    } else {
		// clear port in device
		log.debug("forwardingStatus: end of pool");
		forwardingStatusSave(device, 0, UpnpForwardingState.EndOfPool, 0);
		// This reset comes after the save, which stored 0, so the next descending search starts
		// from the top of the pool.
		device.setUpnpPort(portPoolEnd);
	    }
	}
    }

    /**
     * This only validates and queues; the configuration runs later. Blocked devices are rejected
     * as not connected.
     */
    public void schedulePortForwardingConfiguration(String deviceId, Integer port) {

	// we need to know the participant so find the device first
	if (gatewayDeviceConnection.findById(deviceId) == null || gatewayDeviceConnection.isDeviceBlocked(deviceId)) {
	    throw new SetUpForwardingException(SetUpUpnpForwardingResponse.ErrorCode.DEVICE_NOT_CONNECTED);
	}

	if (!upnpEnabled) {
	    // if forwarding is disabled
	    throw new SetUpForwardingException(SetUpUpnpForwardingResponse.ErrorCode.FORWARDING_DISABLED);
	}

	// schedule port forwarding configuration and don't wait for completition
	portForwardingConfigurationQueue.add(deviceId, port);
    }

    @Override
    public void verifyForwarding(final GatewayDevice device, final long gcSessionId, final short port) {
	// This runs on the executor so the caller is not held for the connection and socket timeouts
	// (5 s and 20 s by default).
	upnpPortForwardingTaskExecutor.execute(new Runnable() {

	    @Override
	    public void run() {

		// A non-positive port cannot be tested. It is saved as CommunicationProblem unless this is
		// the device's first port.
		if (port <= 0) {

		    if (!device.isUpnpFirstPort()) {
			forwardingStatusSave(device, 0, UpnpForwardingState.CommunicationProblem, 0);
		    }

		    return;
		}

		log.debug("Verifying UPNP port for mac: " + device.getMac() + " with IP: "
			+ device.getPublicIpAddress() + " port: " + port);

		boolean works = forwardingWorks(device.getPublicIpAddress(), port);

		// Send back the result (message type 47)
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.put((byte) (works ? 1 : 0));
		// The device gets a one-byte reply, 1 if the port answered and 0 otherwise, tagged with
		// the session id as a string.
		gatewayDeviceConnection.sendSimple(GatewayDeviceConnection.VerifyForwardingRespTag, device.getMac(), Long.toString(gcSessionId), buffer.array());

		// For a first port only a failure is saved, and for a later port only a success. A failed
		// later port therefore leaves the stored state unchanged.
		if (device.isUpnpFirstPort()) {
		    if (!works) {
			forwardingStatusSave(device, 0, UpnpForwardingState.CommunicationProblem, 0);
		    }
		} else {
		    if (works) {
			forwardingStatusSave(device, port, UpnpForwardingState.Works, 0);
		    }
		}

	    }
	});
    }

    /**
     * Checks if port is forwarded
     * 
     * @param publicIp
     * @param port
     * @return True if port is forwarded false otherwise
     */
    private boolean forwardingWorks(String publicIp, short port) {
	HttpGet httpget;

	try {
	    String url = "https://" + publicIp + ":" + port + "/verify";
	    log.debug("Checking forwarding for url = " + url);

	    httpget = new HttpGet(new URI(url));
	    // Asks the server to close the connection after the check instead of keeping it for reuse.
	    httpget.setHeader("Connection", "close");
	    httpget.setHeader("Cookie", "SERVICE=VERIFY; GC_ID=0; JSESSIONID=" + httpProxySessions.generate());

	    // set the connection timeout
	    HttpParams httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParams, verifyConnectionTimeout);
	    // If socket timeout is too low in some remote rare cases it can happen that upnp
	    // check will fail because device is in lower quality mode
	    HttpConnectionParams.setSoTimeout(httpParams, verifySocketTimeout);
	    // These parameters set the timeouts only for this request, not for the shared client.
	    httpget.setParams(httpParams);

	    // Create a response handler
	    ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
		@Override
		public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		    // Only status 200 counts. Any other status, and any exception such as an unreachable
		    // host or a bad URI, is reported as not forwarded.
		    if (response.getStatusLine().getStatusCode() == 200) {
			return true;
		    }
		    return false;
		}
	    };
	    return client.execute(httpget, responseHandler);
	} catch (Exception e) {
	    log.debug("Connection error: " + e);
	    return false;
	}
    }

    enum Order {
	ASC, DESC;

	/**
	 * Returns null for blank or unrecognised text instead of throwing, so a bad property value
	 * does not stop startup. Case and surrounding spaces are ignored.
	 */
	public static Order parse(String text) {
	    if (Utils.isBlank(text)) {
		return null;
	    }
	    try {
		return Order.valueOf(text.trim().toUpperCase());
	    } catch (IllegalArgumentException ex) {
		return null;
	    }
	}
    }

    public void setUpnpPortForwardingTaskExecutor(ThreadPoolTaskExecutor upnpPortForwardingTaskExecutor) {
        this.upnpPortForwardingTaskExecutor = upnpPortForwardingTaskExecutor;
    }

    public void setClient(HttpClient client) {
	this.client = client;
    }

}
