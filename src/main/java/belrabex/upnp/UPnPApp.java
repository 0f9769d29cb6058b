/*
 * Links a gateway-device connection to per-request UPnP port-forwarding handlers.
 * setupForwarding(String, short) looks up the device, pairs a new Handle with a UPnPAppHandler,
 * opens a session and registers the Handle under that session id before the handler sends its
 * request. Incoming data is routed by session id to the Handle's handler. When the handler reports
 * it is done, the session is removed from the map, destroyed on the connection and deleted.
 * forwardingWorks runs a direct HTTP check without opening a session.
 */
package belrabex.upnp;

import com.weldenor.gdserver.rest.response.SetUpUpnpForwardingResponse;
import com.weldenor.gdserver.service.impl.HttpProxySessions;
import com.weldenor.gdserver.service.impl.SetUpForwardingException;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.SenderInterface;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

// A root App class, delegates methods to handlers
@Component
public class UPnPApp extends Application implements SenderInterface {
	
	private static final Logger log = Logger.getLogger(UPnPApp.class);
	/**
	 * Handles keyed by session id. Every access synchronizes on the map itself, because setup,
	 * incoming data, disconnect and close all touch it.
	 */
	private Map<Long, Handle> handles = new HashMap<Long, Handle>();
	private GatewayDeviceConnectionInterface gdc = null;
	private HttpClient client = null;
	/**
	 * Each Handle copies this value when it is created, so a later registerCallback only affects
	 * Handles made afterwards.
	 */
	private Callback callback;
	private boolean skipVerification = false;
	private HttpProxySessions httpProxySessions;
	private ThreadPoolTaskExecutor taskExecutor;

	public void registerCallback(Callback callback) {
		this.callback = callback;
	}

	@Value("${UpnpPortForwarding.skipVerification:false}")
	public void setSkipVerification(boolean skipVerification) {
		this.skipVerification = skipVerification;
	}

	@Override
	protected void sessionDisconnected(String deviceId, Long sessionId) {
		// Only the map entry is dropped here; unlike closeSession, the session is not destroyed on
		// the connection or deleted.
		synchronized(handles) {
			handles.remove(sessionId);
		}		
	}

	@Override
	public void receivedData(String deviceId, int tag, long sessionId, byte[] data) {
		Handle handle = null;
		synchronized(handles) {
			// Only the lookup holds the lock; the handler runs outside it, so a slow handler does
			// not block other sessions.
			handle = handles.get(sessionId);
		}

		// This happens, for example, when data arrives after closeSession or sessionDisconnected
		// has already removed the entry.
		if(handle == null) {
			log.error("Got data with invalid session id!");
			return;
		}

		// ask handler to process data
		if(handle.getHandler().receivedData(tag, data)) {
			// A true result means the handler is finished. False, returned when verification is
			// scheduled, leaves the session open until the handler closes it itself.
			closeSession(sessionId);
		}
	}
	
	private void closeSession(long sessionId) {
		// The entry is removed first, so late data for this id is rejected before the connection's
		// session is torn down.
		synchronized(handles) {
			handles.remove(sessionId);
		}
		gdc.destroySession(sessionId);
		sessionDelete(sessionId);
	}

	@Autowired
	public UPnPApp(GatewayDeviceConnectionInterface gdc, 
			HttpClient client,
			HttpProxySessions httpProxySessions,
			ThreadPoolTaskExecutor taskExecutor) {
		this.gdc = gdc;
		this.client = client;
		this.httpProxySessions = httpProxySessions;
		this.taskExecutor = taskExecutor;
	}
	
	// send data to gd through application server
	void sendData(Handle handle, int tag, byte[] data) throws UPnPAppTransmitter.SendException {
		// Any result other than NoError becomes a SendException, which setupForwarding catches to
		// close the session.
		if(gdc.send(tag, handle.getSessionId(), data) != GDErrorCode.NoError)
			throw new UPnPAppTransmitter.SendException();
	}
	
	/**
	 * Serves as both callback and transmitter for its handler: it routes send and close requests
	 * back to the outer app with its own session id, and passes results to the app-level Callback.
	 */
	public class Handle implements UPnPAppCallback, UPnPAppTransmitter {
		private UPnPAppHandler handler;
		private Callback callback;
		private long sessionId;
		
		Handle(Callback callback) {
			this.callback = callback;
		}
		UPnPAppHandler getHandler() {
			return this.handler;
		}
		void setHandler(UPnPAppHandler handler) {
			this.handler = handler;
		}
		Callback getCallback() {
			return this.callback;
		}
		long getSessionId() {
			return this.sessionId;
		}
		void setSessionId(long sessionId) {
			this.sessionId = sessionId;
		}
		
		public int getStatusCode() {
			return this.handler.getStatusCode();
		}
		public boolean getForwardStatus() {
			return this.handler.getForwardStatus();
		}
		public short getTestedPort() {
			return this.handler.getTestedPort();
		}
		public String getLocalIp() {
			return this.handler.getLocalIp();
		}
		public String getId() {
			return this.handler.getId();
		}
		
		@Override
		public void forwardingStatus(UPnPAppHandler handler, boolean works) {
			log.debug("forwarding status: id=" + getId() + 
					", localIp=" + getLocalIp() + 
					", statusCode=" + getStatusCode() + 
					", works=" + works);
			// callback is whatever was given to the constructor; Handles built by forwardingWorks
			// carry null.
			callback.forwardingStatus(getId(), getLocalIp(), getStatusCode(), works);
		}
		
		public boolean setupForwarding(short port) {
			return UPnPApp.this.setupForwarding(this, port);
		}
		public boolean forwardingWorks(String id, short port) {
			return this.handler.forwardingWorks(id, port);
		}
		@Override
		public void sendData(UPnPAppHandler handler, int tag, byte[] data)
				throws UPnPAppTransmitter.SendException {
			UPnPApp.this.sendData(this, tag, data);
		}
		@Override
		public void closeSession() {
			UPnPApp.this.closeSession(getSessionId());
		}
	}

	public interface Callback {
		void forwardingStatus(String id, String localIp, int statusCode, boolean works);
	}
	
	/**
	 * A session id of 0 from createSession is treated as failure, and nothing is registered.
	 */
	boolean setupForwarding(Handle handle, short port) {
		long sessionId = gdc.createSession(handle.getId(), this);
		if(sessionId == 0) {
			return false;
		}
		
		try {
			handle.setSessionId(sessionId);
			// registered before the request goes out, so that an answer arriving at once finds it
			synchronized(handles) {
				handles.put(sessionId, handle);
			}
			sessionAdd(handle.getId(), sessionId);
			handle.getHandler().setupForwarding(port);
		} catch(UPnPAppTransmitter.SendException e) {
			// If the setup request cannot be sent, the session is unregistered and torn down, and
			// false is returned.
			closeSession(sessionId);
			return false;
		}
		return true;
	}
	
	public boolean setupForwarding(String id, short port) {
		GatewayDevice gatewayDevice = gdc.findById(id);
		if(gatewayDevice == null) {
			// An unknown device id raises DEVICE_NOT_CONNECTED instead of returning false.
			throw new SetUpForwardingException(SetUpUpnpForwardingResponse.ErrorCode.DEVICE_NOT_CONNECTED);
		}
		Handle handle = new Handle(callback);
		handle.setHandler(new UPnPAppHandler(handle,
				handle,
				client,
				id, 
				gatewayDevice.publicIpAddress,
				skipVerification,
				httpProxySessions,
				taskExecutor));
		return handle.setupForwarding(port);
	}
	
	public boolean forwardingWorks(String id, short port) {
		GatewayDevice gatewayDevice = gdc.findById(id);
        if(gatewayDevice == null){
            throw new SetUpForwardingException(SetUpUpnpForwardingResponse.ErrorCode.DEVICE_NOT_CONNECTED);
        }
        // This Handle has no callback and no session, and is never registered; the check runs
        // synchronously over HTTP.
        Handle handle = new Handle(null);
		handle.setHandler(new UPnPAppHandler(handle,
				handle,
				client,
				id,
				gatewayDevice.publicIpAddress,
				skipVerification,
				httpProxySessions,
				taskExecutor));
		return handle.forwardingWorks(id, port);
	}
}
