/*
 * Runs one port-forwarding exchange with a gateway device and can verify the result from outside.
 * setupForwarding sends the port through the transmitter and remembers it, and receivedData
 * decodes the device's reply into a status code and local address. On success, the handler either
 * accepts the reply as it stands or hands an HTTPS check to the task executor. That check reports
 * its outcome, asks the device to remove a mapping it could not reach, and closes the session.
 * Results go to the callback and can be read through the getters. Fields are written both on the
 * receiving call and on the executor thread.
 */
package belrabex.upnp;

import com.weldenor.gdserver.service.impl.HttpProxySessions;

import belrabex.GatewayDeviceConnection;
import belrabex.Utility;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

// class to handle incoming messages from one client
class UPnPAppHandler {
	private UPnPAppCallback callback = null;
	private UPnPAppTransmitter transmitter = null;
	private static Logger log = Logger.getLogger(UPnPAppHandler.class);
	/**
	 * Stays -1 until a valid reply arrives, and is reset to -1 when a reply is malformed.
	 */
	private int statusCode = -1;
	private boolean forwardStatus = false;
	/**
	 * Recorded by setupForwarding and later used by testForwarding as the port to probe.
	 */
	private short testedPort = 0;
	private String localIp = null;
	private String publicIp = null;
	private String id = null;
	HttpClient client = null;
	private boolean skipVerification = false;
	private HttpProxySessions httpProxySessions;
	private ThreadPoolTaskExecutor taskExecutor;
	
	public boolean receivedData(int tag, byte[] data) {
		// tag 49: forwarding result
		if (tag == GatewayDeviceConnection.SetupForwardingStatusTag && data.length == 6) {
			ByteBuffer buf = ByteBuffer.wrap(data);
        	// The first two bytes are read as a big-endian signed short, ByteBuffer's default
        	// order.
        	statusCode = buf.getShort(); // [0:1]
            localIp = Utility.byteArrayToString(data, 2, 4, "."); //[2:5]

            // Any nonzero status is a mapping failure; it is reported below and the session is
            // closed.
            if(statusCode != 0) {
            	log.debug("Port mapping error: " + statusCode);
            	forwardStatus = false;
            } else {
            	if(!skipVerification) {
            		log.trace("Executing upnp verification...");
	            	// The HTTP check runs on the executor, so this call returns without waiting
	            	// for the network round trip.
	            	taskExecutor.execute(new Runnable() {
	        	        @Override
	        	        public void run() {
	        	        	testForwarding(id, testedPort);
	        	        }
	        	    });
	            	// Returning false keeps the session open and skips the callback;
	            	// testForwarding reports the result and closes the session after the check.
	            	return false;
            	} else {
            		log.trace("Skipping upnp verification...");
            		forwardStatus = true;
            	}
            }
		} else {
			log.warn(String.format("GDClient responded with wrong tag [%s] or message size [%s]!",
					tag, data.length));
        	statusCode = -1;
        	forwardStatus = false;
		}
		// callback may be null, in which case the result is only kept in the fields.
		if(callback != null) {
			callback.forwardingStatus(this, forwardStatus);
		}
		
		// processing finished, close session
		return true;
	}
	
	private void testForwarding(String id, short port) {
        // Uses the id and testedPort captured when the request was sent.
        forwardStatus = forwardingWorks(id, port);
		if(callback != null) {
			callback.forwardingStatus(this, forwardStatus);
		}
		
		if(!forwardStatus) { // device has forwarding but we can't connect to it
			try {
				// request removing forwarding (tag 52)
				transmitter.sendData(this, GatewayDeviceConnection.RemoveForwardingTag, null);
			} catch (UPnPAppTransmitter.SendException e) {
				// best effort
				log.debug("failed to remove forwarding for device " + getId() + " on port " + getTestedPort());
			}
		}
		
		// verification finished for this session, need to close it here
		transmitter.closeSession();
    }
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public boolean getForwardStatus() {
		return forwardStatus;
	}
	
	public short getTestedPort() {
		return testedPort;
	}
	
	public String getLocalIp() {
		return localIp;
	}
	
	public boolean forwardingWorks(String id, short port) {
		try {
			// gcId is fixed at 0 and is only placed into the query string.
			Integer gcId = 0;
			String uri = getUri(port, id, gcId);
			// the session token is left out of the log
        	log.info("checking forwarding for url = " + uri.substring(0, uri.indexOf("&JSESSIONID=")));	
            
            // Any exception while building the URI or executing the request falls to the generic
            // catch below and yields false.
            HttpGet httpget = new HttpGet(new URI(uri));
            // Asks the server to close the connection after this single request.
            httpget.setHeader("Connection", "close");
 
            // Create a response handler
            ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {

                public Boolean handleResponse(
                        final HttpResponse response) throws ClientProtocolException, IOException {
                    // Only status 200 counts as working, so a 404 or a redirect gives false even
                    // though the port answered.
                    if (response.getStatusLine().getStatusCode() == 200) {                    	
                    	return true;
                    } else {                    	
                    	return false;
                    }
                }

            };
            return client.execute(httpget, responseHandler);
        } catch(SSLPeerUnverifiedException e) {
        	// a peer verification failure still means the port was reached
        	log.warn(String.format(
					"Caught peer verification error (message=%s) while checking UPnP forwarding for %s", e.getMessage(), id));
        	// Reaching the TLS handshake is taken as proof that the mapping works.
        	return true;
        } catch(Exception e) {
        	log.warn(String.format(
					"Caught connection error (message=%s) while veryfing UPnP forwarding for %s ", e.getMessage(), id));
        	return false;
        }
	}

	private String getUri(short port, String id, Integer gcId) {
		StringBuilder uri = new StringBuilder();
        uri.append("https://").append(publicIp).append(":").append(port).append("/verify");
        uri.append("?mac=").append(id);
        
        uri.append("&SERVICE=VERIFY");
        uri.append("&GC_ID=").append(gcId);
        // Each check gets a fresh token. forwardingWorks cuts its log line at this parameter, so
        // it must stay the URI's last and only JSESSIONID.
        uri.append("&JSESSIONID=").append(httpProxySessions.generate());

        return uri.toString();
	}
	
	// Protocol:
	// Request
	//  tag:	48
	//  data: port number
	// Response:
	//  tag:	49
	//  data:   status code, ip address
	public void setupForwarding(short port) throws UPnPAppTransmitter.SendException {
		// The port is sent as two big-endian bytes.
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.putShort(port);
		transmitter.sendData(this, GatewayDeviceConnection.SetupForwardingTag, buf.array());
		// Recorded only after sendData succeeds; if the send throws, testedPort keeps its previous
		// value.
		testedPort = port;
	}
	
	public String getId() {
		return this.id;
	}

	public String getPublicIp() {
		return this.publicIp;
	}

	/**
	 * UPnPApp passes the same Handle as both cb and transmitter.
	 */
	public UPnPAppHandler(UPnPAppCallback cb,
			UPnPAppTransmitter transmitter,
			HttpClient client,
			String id,
			String publicIp,
			boolean skipVerification,
			HttpProxySessions httpProxySessions,
			ThreadPoolTaskExecutor taskExecutor) {
		this.callback = cb;
		this.transmitter = transmitter;
		this.client = client;
		this.id = id;
		this.publicIp = publicIp;
		this.skipVerification = skipVerification;
		this.httpProxySessions = httpProxySessions;
		this.taskExecutor = taskExecutor;
	}
}
