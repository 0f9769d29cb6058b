/*
 * Queues device messages and forwards them in batches to an application server over HTTP, and
 * offers GET and POST helpers that other beans call directly. addMessage puts messages on an
 * in-memory deque. A Worker thread started in initialize drains up to batchSize of them,
 * serialises them into one JSON body and POSTs it, keeping the batch until the server reports
 * success. Each request gets a fresh HttpClient built on a lazily created, shared pooled
 * connection manager. GET and POST retry up to tryCount times with trySleep ms between attempts;
 * request failures come back as null, while bad arguments throw.
 */
package com.weldenor.gdserver.connector;

import com.google.gson.Gson;
import com.weldenor.gdserver.rest.model.Message;
import com.weldenor.gdserver.rest.model.Messages;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.util.ExceptionsTrigger;
import com.weldenor.gdserver.util.Utils;

import belrabex.GatewayDeviceConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Manages connection between Gateway Devices and an Application Server
 * <br/>
 * Sends HTTP requests to Application Server
 */
@Component
public class AppServerConnector {
    private static Logger log = Logger.getLogger(AppServerConnector.class);

    /**
     * Base URL without a trailing slash; getUrl appends request paths to it.
     */
    private String serverUrl;
    /**
     * When false, no worker runs, addMessage drops messages, and get, getRaw and post return null.
     * getAsUser and getAsUserWithoutRetry do not check it.
     */
    private boolean enabled = true;
    private boolean allowSelfSignedCertificates;
    private int connectionTimeout;
    private int socketTimeout;
    /**
     * Number of attempts for each GET or POST; 0 means retry until a response arrives or the
     * thread is interrupted.
     */
    private int tryCount;
    private long trySleep;
    private long workerSleepTime;
    private int batchSize;
    /**
     * Unbounded queue shared by callers of addMessage and the worker thread; the blocking deque
     * lets callers add while the worker drains it, without extra locking.
     */
    private LinkedBlockingDeque<Message> messages = new LinkedBlockingDeque<Message>();
    /**
     * Both managers are created on first use inside the synchronized getHttpClient, and later
     * clients of the same kind reuse them, which pools connections across requests.
     */
    private ClientConnectionManager connectionManager = null;
    private ClientConnectionManager selfSignedCertsConnectionManager = null;
    private GatewayDeviceConnection deviceConnection;
    private Worker worker;

	@Value("${GDConnection.appServerRestUrl}")
    public void setServerUrl(String serverUrl) {
		if(serverUrl.endsWith("/")) {
			this.serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
		} else {
			this.serverUrl = serverUrl;
		}
    }

    public String getServerUrl() {
        return serverUrl;
    }

    @Value("${AppServerConnector.enabled:true}")
    public void setServerEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Value("${AppServerConnector.allowSelfSignedCertificates:false}")
    public void setAllowSelfSignedCertificates(boolean allowSelfSignedCertificates) {
		this.allowSelfSignedCertificates = allowSelfSignedCertificates;
	}

    /**
     * Milliseconds passed to HttpConnectionParams; the default 0 means HttpClient waits without a
     * limit.
     */
    @Value("${AppServerConnector.connectionTimeout:0}")
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @Value("${AppServerConnector.socketTimeout:0}")
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    @Value("${AppServerConnector.try.count:1}")
    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    @Value("${AppServerConnector.try.sleep[ms]:100}")
    public void setTrySleep(long trySleep) {
        this.trySleep = trySleep;
    }

    @Value("${worker.sleepTime:100}")
    public void setWorkerSleepTime(long workerSleepTime) {
        this.workerSleepTime = workerSleepTime;
    }

    @Value("${worker.batchSize:10}")
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    @Autowired
    @Required
    public void setDeviceConnection(GatewayDeviceConnection deviceConnection) {
        this.deviceConnection = deviceConnection;
    }

    /**
     * Runs after all setters have been called, so enabled, batchSize and workerSleepTime are
     * already set when the worker starts.
     */
    @PostConstruct
    public void initialize() {
        if (enabled) {
            worker = new Worker();
            worker.start();
        }
    }

    /**
     * Interrupting makes the worker's sleep throw, which ends its loop. An interrupt that arrives
     * during a send also stops the retry loops, because they check the interrupted flag.
     */
    @PreDestroy
    public void destroy() {
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * When disabled, messages are dropped instead of queued, because no worker exists to drain
     * them.
     */
    public void addMessage(Message message) {
        if (enabled) {
            this.messages.add(message);
        }
    }

    public int getMessagesCount() {
        return messages.size();
    }

    /**
     * Sends "GET http" HTTP request to server on <code>path</code> directory,
     * returns a <code>responseClass</code> containing data from response body
     *
     * @param path - non-empty absolute path on server
     * @param responseClass - a Java-class which contains data from response body
     * @return an instance of responseClass or null - if error occurred
     */
    public Response get(String path, Class<? extends Response> responseClass) {
		log.debug("start get(path="+ path + ", responseClass=" + responseClass + ")");
        if (!enabled) {
            return null;
        }
        
        // Delegates with no session id, so no cookie is sent.
        return getAsUser(path, responseClass, null);
    }
    
    public String getRaw(String path) {
        if (!enabled) {
            return null;
        }
        
        return getRaw(path, null);
    }
    
    /**
     * Returns the first non-null body, or null after tryCount attempts. Example with tryCount 3
     * and trySleep 100: three failures cost three attempts and three 100 ms sleeps, because a
     * sleep also follows the last attempt.
     */
    private String getRaw(String path, String sessionId) {
    	String responseBody = null;
    	int tries = 0;
    	
    	// The interrupted check lets destroy() stop retries; sleep() restores the flag after an
    	// interrupt so that this test sees it.
    	while (responseBody == null && (tries < tryCount || tryCount == 0) && !Thread.currentThread().isInterrupted()) {
    		tries++;
    		
        	log.trace("Trying to send GET " + path + " for " + tries + " time");
        	
        	responseBody = getRawInternal(path, sessionId);
        	
        	if(responseBody != null) {
        		break;
        	}
        	
        	sleep(trySleep);
    	}
    	
    	return responseBody;
    }

    /**
     * Re-sets the interrupt flag instead of swallowing the exception, so the retry loops and the
     * worker can notice shutdown.
     */
    private void sleep(long time) {
    	try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
    }
    
    /**
     * Returns the body only for status 200. Any other status, or a missing entity, gives null,
     * which callers treat as a failed attempt.
     */
    private String makeHttpRequest(HttpClient httpClient, HttpRequestBase request, String path)
            throws ClientProtocolException, IOException {
        HttpResponse httpResponse = httpClient.execute(request);
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        HttpEntity httpEntity = httpResponse.getEntity();

        log.trace("Got response for GET " + path + ": " + statusCode);
        if (statusCode != HttpStatus.SC_OK) {
            log.warn("Received response with status code " + statusCode + " for request with path " + path);

            // Consuming the body releases the connection back to the pooled manager; without this
            // the connection would stay leased.
            if(httpEntity != null) {
                EntityUtils.consume(httpEntity);
            }

            return null;
        }

        if (httpResponse.getEntity() == null) {
            log.warn("Received empty response body for request with path " + path);
            return null;
        }

        // Decodes using the charset the entity declares, or ISO-8859-1 when it declares none.
        return EntityUtils.toString(httpResponse.getEntity());
    }
    
    /**
     * One attempt. A blank path throws before the try block; every failure inside the request is
     * logged and returned as null.
     */
    private String getRawInternal(String path, String sessionId) {
		log.debug("start getRaw(path=" + path + ", sessionId=...)");
		
        ExceptionsTrigger.throwIfBlank(path, new IllegalArgumentException("path is blank"));

        try {
            HttpGet httpGet = new HttpGet(getUrl(path));
            HttpClient httpClient = getHttpClient(httpGet);

            // The session id is sent as a JSESSIONID cookie, so the server handles the request
            // within that session.
            if(sessionId != null) {
                httpGet.addHeader("Cookie", "JSESSIONID=" + sessionId);
            }

            return makeHttpRequest(httpClient, httpGet, path);
        } catch (Exception ex) {
            log.error("Failed to execute GET http command with path=" + path + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Synchronized so that concurrent callers create each connection manager at most once. A new
     * DefaultHttpClient is built for each request, but it wraps the shared manager, so connections
     * are still pooled.
     */
    private synchronized HttpClient getHttpClient(HttpRequestBase request) throws NoSuchAlgorithmException, KeyManagementException {
        HttpClient result = null;
        
        if (allowSelfSignedCertificates == true) {
        	log.trace("Creating httpclient accepted self-signed certificates");
        	
        	if (selfSignedCertsConnectionManager == null) {
	        	X509HostnameVerifier verifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
	
	            SSLContext sslContext = SSLContext.getInstance("SSL");
	            sslContext.init(null, new TrustManager[]{ new X509TrustManager(){
					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
		
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
	            }}, new SecureRandom());
		
	            SSLSocketFactory sf = new SSLSocketFactory(sslContext);
	            sf.setHostnameVerifier(verifier);
	            SchemeRegistry schemeRegistry = new SchemeRegistry();
	            URI uri = request.getURI();
	            
	            log.trace("Creating httpclient for scheme=" + uri.getScheme() + " and port=" + uri.getPort());
	            
	            if (uri.getScheme().equals("https")) {
	            	schemeRegistry.register(new Scheme("https", 443, sf));
	            } else {
	            	schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
	            }
	            
	            selfSignedCertsConnectionManager = createConnectionManager(schemeRegistry);
        	}
            
            result = new DefaultHttpClient(selfSignedCertsConnectionManager);
        } else {
        	log.trace("Creating default httpclient");
        	
        	// The default registry provides http on port 80 and https on port 443.
        	if (connectionManager == null) {
	            connectionManager = createConnectionManager(SchemeRegistryFactory.createDefault());
        	}
            
            result = new DefaultHttpClient(connectionManager);
        }
        // Timeouts are applied to each new client's params, so every request uses the configured
        // connection and socket timeouts.
        HttpConnectionParams.setConnectionTimeout(result.getParams(), connectionTimeout);
        HttpConnectionParams.setSoTimeout(result.getParams(), socketTimeout);

        return result;
    }

    /**
     * Allows up to 200 connections in total, and because the per-route limit is also 200, all of
     * them may go to the single application server.
     */
    private ClientConnectionManager createConnectionManager (SchemeRegistry schemeRegistry) {
        ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(schemeRegistry);
        connectionManager.setDefaultMaxPerRoute(200);
        connectionManager.setMaxTotal(200);

        return connectionManager;
    }

    /**
     * Unlike get, this skips the enabled check. getRaw retries; Gson returns null for a null body,
     * so a failed request yields null, and malformed JSON is caught and logged.
     */
    public Response getAsUser(String path, Class<? extends Response> responseClass, String sessionId) {
        ExceptionsTrigger.throwIfNull(responseClass, new NullPointerException("responseClass"));

        try {
            Gson gson = new Gson();
            return gson.fromJson(getRaw(path, sessionId), responseClass);
        } catch (Exception ex) {
            log.error("Failed to execute GET http command with path=" + path + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Like getAsUser but with a single attempt through getRawInternal and no null check on
     * responseClass.
     */
    public Response getAsUserWithoutRetry(String path, Class<? extends Response> responseClass, String sessionId) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(getRawInternal(path, sessionId), responseClass);
        } catch (Exception ex) {
            log.error("Failed to execute GET http command with path=" + path + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Joins with exactly one slash: both users and /users give serverUrl/users.
     */
    private String getUrl(String path) {
        if (path.startsWith("/")) {
            return serverUrl + path;
        } else {
            return serverUrl + "/" + path;
        }
    }

    /**
     * Sends "POST http" HTTP request to server on <code>path</code> directory
     * with <code>data</code> as request body,
     * returns a <code>responseClass</code> containing data from response body
     *
     * @param path - absolute path on server where to send data, for example /internal/gd/update/{MAC}
     * @param entity - a request body instance
     * @param responseClass - a Java-class which contains data from response body
     * @return an instance of responseClass or null - if error occurred
     */
    public Response post(String path, HttpEntity entity, Class<? extends Response> responseClass) {
        log.debug("start post(path=" + path + ", entity=" + entity + ", responseClass=" + responseClass + ")");
        // Argument checks run before the enabled check, so invalid arguments throw even when the
        // connector is disabled.
        ExceptionsTrigger.throwIfBlank(path, new IllegalArgumentException("path is blank"));
        ExceptionsTrigger.throwIfNull(responseClass, new NullPointerException("responseClass"));
        ExceptionsTrigger.throwIfNull(entity, new NullPointerException("entity"));

        if (!enabled) {
            return null;
        }

        Response response = null;
        int tries = 0;
        // Same retry rule as getRaw: tryCount 0 retries without limit, and an interrupt ends the
        // loop with the current result.
        while (response == null && (tries < tryCount || tryCount == 0) && !Thread.currentThread().isInterrupted()) {
            tries++;
            log.trace("Trying to send POST " + path + " for " + tries + " time");

            // The same entity is sent on every attempt; a StringEntity is repeatable, so it can be
            // sent again.
            response = postInternal(path, entity, responseClass);

            if(response != null) {
            	break;
            }
            
            sleep(trySleep);
        }

        return response;
    }

	/**
	 * One attempt. A non-200 response and any exception, including JSON parse errors, become null
	 * so that post tries again.
	 */
	private Response postInternal(String path, HttpEntity entity, Class<? extends Response> responseClass) {
		try {
            HttpPost httpPost = new HttpPost(getUrl(path));
            HttpClient httpClient = getHttpClient(httpPost);
            Gson gson = new Gson();
            httpPost.setEntity(entity);
            
            final String rawResponse = makeHttpRequest(httpClient, httpPost, path);
            
            if(rawResponse == null) {            	
            	return null;
            }
            
            log.trace("Response body for POST " + path + ": " + rawResponse);
            return gson.fromJson(rawResponse, responseClass);   
        } catch (Exception ex) {
            log.error("Failed to execute POST http command with path=" + path + ": " + ex.getMessage());
            return null;
        }
	}
    
    /**
     * Background sender that holds one batch until the server accepts it, then takes the next.
     */
    class Worker extends Thread {
        public Worker() {
            super("Application Server connector thread");
        }

        @Override
        public void run() {
            // The batch survives across passes and is replaced only after a successful send. A
            // failed batch is therefore resent unchanged on the next pass, while new messages wait
            // in the queue.
            LinkedList<Message> batch = new LinkedList<>();
            while (true) {
                if (batch.isEmpty()) {
                    // drainTo moves at most batchSize messages without blocking; when the queue is
                    // empty the batch stays empty and the pass only sleeps.
                    messages.drainTo(batch, batchSize);
                }

                if (!batch.isEmpty()) {
                    if (send(batch)) {
                        batch = new LinkedList<>();
                    }
                }

                // Sleeps after every pass, even after a successful send. With the defaults of 10
                // messages and 100 ms, at most about 100 messages a second are forwarded.
                try {
                    Thread.sleep(workerSleepTime);
                } catch (InterruptedException e) {
                    // destroy() stops the worker
                    return;
                }
            }
        }

        /**
         * Builds one Messages body. A CONNECTED message is sent together with its device's data,
         * and is left out of the body entirely when getGatewayDevice returns null.
         */
        private boolean send(List<Message> batch) {
            Messages messages = new Messages();
            for (Message message : batch) {
                if (message.getType() == Message.Type.CONNECTED) {
                    GatewayDevice device = getGatewayDevice(message);
                    if (device == null) {
                        continue;
                    } else {
                        messages.addDevice(device);
                    }
                }
                messages.addMessage(message);
            }

            Response response = null;
            try {
                // post retries by itself, so one send can hold the worker for tryCount attempts
                // and their sleeps.
                response = post("/internal/gd/batch", getEntity(messages), Response.class);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Only a parsed response with status SUCCESS counts; any other outcome makes run keep
            // the batch and try again.
            return response != null && response.getStatus() == Response.Status.SUCCESS;
        }

        private GatewayDevice getGatewayDevice(Message message) {
            // Looks the device up by the message's MAC through the injected device connection.
            return Utils.toModel(deviceConnection.findById(message.getMac()));
        }

        private HttpEntity getEntity(Messages messages) throws UnsupportedEncodingException {
            final Gson gson = new Gson();
            // Serialises the batch to a UTF-8 JSON body with content type application/json.
            return new StringEntity(gson.toJson(messages), "application/json", "UTF8");
        }
    }
}
