/*
 * Relays UDP traffic between callers and gateway devices through a GatewayDeviceConnection.
 * createSession opens a device session and records its response handler and a keepalive flag. bind
 * and send frame requests for the device, and receivedData unpacks the device's replies for the
 * handler. A timer sweeps the keepalive flags every 30 seconds and closes sessions that stayed
 * silent through a full interval.
 */
package belrabex.UDPProxy;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UDPProxy extends Application implements UDPProxyInterface
{
	private static Logger log = Logger.getLogger(UDPProxy.class);
	private GatewayDeviceConnectionInterface gatewayDeviceConnection;
	private HashMap<Long, UDPProxyResponseInterface> responseHandlerMap = new HashMap<Long, UDPProxyResponseInterface>(); 
	private HashMap<Long, Boolean> keepaliveMap = new HashMap<Long, Boolean>();
	private Timer keepaliveCheckTimer = new Timer();
	
	static final int UDPKeepAlive = 0x43;
	static final int UDPKeepAliveResp = 0x44;
	static final int UDPBind = 0x45;
	
	@Autowired
	public UDPProxy(GatewayDeviceConnectionInterface gatewayDeviceConnection)
	{
		this.gatewayDeviceConnection = gatewayDeviceConnection;
		// The first sweep runs 30 s after construction and then every 30 s, so a session that
		// stops sending keepalives is closed 30 to 60 seconds after its last one.
		keepaliveCheckTimer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				removeDeadDevices();
				
			}}, 30000, 30000);
	}
	
	@Override
	protected void sessionDisconnected(String deviceId, Long sessionId)
	{
		synchronized(responseHandlerMap)
		{
			UDPProxyResponseInterface resp = responseHandlerMap.remove(sessionId);
			if(resp != null)
				resp.deviceDisconnected(sessionId);
		}
		synchronized(keepaliveMap)
		{
			keepaliveMap.remove(sessionId);
		}
	}
	
	@Override
	public void receivedData(final String deviceId, final int tag, final long sessionId, final byte[] data)
	{
		UDPProxyResponseInterface response = null;
		synchronized(responseHandlerMap)
		{
			response = responseHandlerMap.get(sessionId);
		}
		// Status replies are handled before the handler check, so they are logged even for a
		// session already closed; a non-zero first byte counts as an error.
		if(tag==GatewayDeviceConnection.StatusTag)
		{
			// GD error
			if(data[0]!=0)
			{	
				log.warn("UDPProxy: got Status Error from GD.");
			}
			return;
		}
		
		if(response==null)
		{
			log.warn("UDPProxy: received response when session "+sessionId+" closed already");
			return;
		}
		
		// A keepalive is answered with UDPKeepAliveResp and no payload. Its flag is set to true so
		// the next sweep keeps the session.
		if(tag == UDPKeepAlive)
		{
			gatewayDeviceConnection.send(UDPKeepAliveResp, sessionId, null);
			synchronized(keepaliveMap)
			{
				keepaliveMap.put(sessionId, true);
			}
			return;
		}
		// A reply holds 4 bytes of source address, then 2 bytes of source port, then the payload;
		// for example, a 10-byte reply yields a 4-byte payload.
		if(data.length<6)
		{		
			log.warn("UDPProxy: received too short ("+data.length+"<6) response for session "+sessionId);
			return;
		}
		int srcAddress = Utility.byteArrayToInt(data, 0, 4);
		int srcPort  = Utility.byteArrayToInt(data, 4, 2);
		int offset = 6;
		byte[] payload = new byte[data.length - 6];
	
		for(int i=0; i<(data.length - 6); i++)
		{
			payload[i] = data[offset++];
		}
			
		response.received(srcAddress, srcPort, payload);
	}

	@Override
	public long createSession(String deviceId, UDPProxyResponseInterface responseHandler)
	{
		long session = gatewayDeviceConnection.createSession(deviceId, this);
		// An id of 0 means no session was opened, so no handler or flag is stored for it, though
		// sessionAdd still receives it.
		if(session != 0)
		{
			synchronized(responseHandlerMap)
			{
				responseHandlerMap.put(session, responseHandler);
			}
			synchronized(keepaliveMap)
			{
				keepaliveMap.put(session, true);
			}
		}
		sessionAdd(deviceId, session);
		return session;
	}

	@Override
	public void bind(long sessionId, int port)
	{
		synchronized(responseHandlerMap)
		{
			if(!responseHandlerMap.containsKey(sessionId) || sessionId==0)
			{
				log.warn("Unable to send, no device connected for sessionId: "+sessionId);
				return;
			}
		}
		byte[] datagram = new byte[2];
		int offset = 0;
		// The two-byte datagram takes elements 2 and 3 of the four bytes returned for the port.
		byte[] portArray = Utility.intToByteArray(port);
		for(int i=2; i<4; i++)
		{
			datagram[offset++] = portArray[i];
		}
		gatewayDeviceConnection.send(UDPBind, sessionId, datagram);
	}
	
	@Override
	public GDErrorCode send(long sessionId, long address, int dstPort,
			byte[] payload)
	{
		synchronized(responseHandlerMap)
		{
			if(!responseHandlerMap.containsKey(sessionId) || sessionId==0)
			{
				log.warn("Unable to send, no device connected for sessionId: "+sessionId);
				return GDErrorCode.WrongSessionID;
			}
		}
		// The datagram has 4 address bytes, 2 destination-port bytes, 2 source-port bytes (always
		// zero) and then the payload, so a 100-byte payload gives 108 bytes, sent with tag 64.
		byte[] datagram = new byte[payload.length+8];
		int offset = 0;
		byte[] addressArray = Utility.intToByteArray((int) address);
		for(int i=0; i<4; i++)
		{
			datagram[offset++] = addressArray[i];
		}
			
		byte[] dstPortArray = Utility.intToByteArray(dstPort);
		for(int i=2; i<4; i++)
		{
			datagram[offset++] = dstPortArray[i];
		}
		byte[] srcPortArray = Utility.intToByteArray(0);
		for(int i=2; i<4; i++)
		{
			datagram[offset++] = srcPortArray[i];
		}			
		for(int i=0; i<payload.length; i++)
		{
			datagram[offset++] = payload[i];
		}
				
		return gatewayDeviceConnection.send(64, sessionId, datagram);
	}

	@Override
	public GDErrorCode close(long sessionId)
	{
		synchronized(responseHandlerMap)
		{
			if(!responseHandlerMap.containsKey(sessionId) || sessionId==0)
			{
				log.warn("Unable to close, no device connected for sessionId: "+sessionId);
				return GDErrorCode.WrongSessionID;
			}
			// The handler is removed before the close request goes out, so any later reply for
			// this id is logged as one for a closed session.
			responseHandlerMap.remove(sessionId);	
		}

		synchronized(keepaliveMap)
		{
			keepaliveMap.remove(sessionId);
		}
		
		return gatewayDeviceConnection.send(66, sessionId, new byte[0]);
	}

	public void removeDeadDevices()
	{

		Iterator<Map.Entry<Long, Boolean>> it = null;
		// The whole walk holds the lock, as sessions are created and closed on other threads.
		synchronized(keepaliveMap)
		{
			it = keepaliveMap.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<Long, Boolean> entry = it.next();

				// A flag found true is reset to false and kept. Only a flag still false from the
				// previous sweep means no keepalive came, and that session is closed.
				if(entry.getValue())
				{
					keepaliveMap.put(entry.getKey(), false);
					continue;
				}

				// drop the entry through the iterator so close() does not modify the map mid-iteration
				it.remove();
				close(entry.getKey());
			}
		}
	}

	
}
