/*
 * Turns the callback-driven HTTPClient into a blocking call. get or post starts a request on a
 * fresh client, and the calling thread then waits on a one-shot latch until a callback stores a
 * result and releases it, or until the timeout passes. Headers reported before the outcome are
 * kept and attached to the result. The latch is created once per instance and never replaced, so
 * each instance serves one request; a second call would return at once with the earlier result.
 */
package belrabex.HTTPClient;

import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import belrabex.TCPProxy.TCPProxyInterface;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs one HTTPClient request over a TCP proxy and waits for its outcome. A completed request or an
 * HTTP error gives its status and body, refused credentials give status 401; an error, a lost
 * device or the timeout give null.
 */
public class HTTPClientService implements HTTPClientResult {
	private static Logger log = Logger.getLogger(HTTPClientService.class);

	private static final int UNAUTHORIZED = 401;

	private TCPProxyInterface tcpProxy;
	/**
	 * Seconds to wait for the outcome.
	 */
	private int timeout = 30;
	/**
	 * finish counts this down, and await returns as soon as it reaches zero.
	 */
	private CountDownLatch done = new CountDownLatch(1);
	private Map<String, String> headers = new HashMap<String, String>();
	private HTTPClientServiceResult result;

	public HTTPClientService(TCPProxyInterface tcpProxy) {
		this.tcpProxy = tcpProxy;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public HTTPClientServiceResult get(String deviceId, URL url) {
		HTTPClient client = createClient();
		// A false return means the request did not start, so null comes back without waiting.
		return client.get(deviceId, url) ? await(client) : null;
	}

	public HTTPClientServiceResult post(String deviceId, URL url, Map<String, String> headers, byte[] body) {
		HTTPClient client = createClient();
		return client.post(deviceId, url, headers, body) ? await(client) : null;
	}

	private HTTPClient createClient() {
		HTTPClient client = new HTTPClient(tcpProxy, this);
		client.setRandomGenerator(new RandomGenerator());
		return client;
	}

	private HTTPClientServiceResult await(HTTPClient client) {
		try {
			// On timeout the client is cancelled and result stays null unless a callback has
			// already stored one; an interruption also falls through and returns whatever result
			// holds.
			if (!done.await(timeout, TimeUnit.SECONDS)) {
				log.debug("HTTP request timed out after " + timeout + " s");
				client.cancel();
			}
		} catch (InterruptedException e) {
			log.debug("Waiting for HTTP request interrupted");
		}
		return result;
	}

	private void finish(HTTPClientServiceResult result) {
		this.result = result;
		done.countDown();
	}

	@Override
	public void onGotHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	@Override
	public void onRequestComplete(int statusCode, byte[] body) {
		finish(new HTTPClientServiceResult(statusCode, headers, body));
	}

	@Override
	public void onHttpError(int statusCode, byte[] body) {
		finish(new HTTPClientServiceResult(statusCode, headers, body));
	}

	@Override
	public void onNoAccessError() {
		// Refused credentials become status 401 with an empty body rather than a null one.
		finish(new HTTPClientServiceResult(UNAUTHORIZED, headers, new byte[0]));
	}

	@Override
	public void onError(byte[] body) {
		finish(null);
	}
}
