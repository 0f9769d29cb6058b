/*
 * Runs one HTTP/1.1 GET or POST over a session of a TCP proxy and reports the outcome to an
 * HTTPClientResult. get or post records the request and asks the proxy to connect. The proxy then
 * calls accepted, which writes the request, and received, which collects the status line, headers
 * and body. A 401 with a WWW-Authenticate challenge is answered once, with Basic or Digest
 * credentials from the URL's user info, by reconnecting and resending; a second 401 reports no
 * access. Completion comes when the body reaches Content-Length or when the session closes, and
 * every callback for a session id other than the current one is ignored.
 */
package belrabex.HTTPClient;

import belrabex.TCPProxy.TCPProxyInterface;
import belrabex.TCPProxy.TCPProxyResponseInterface;
import belrabex.Utility;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class HTTPClient implements TCPProxyResponseInterface
{
	/**
	 * The enum constant's name goes into the Digest HA2 input, so GET and POST are spelled exactly
	 * as the HTTP methods.
	 */
	private enum SendMethod {GET, POST};
	private static Logger log = Logger.getLogger(HTTPClient.class);
	private TCPProxyInterface tcpProxy;
	/**
	 * Id of the current proxy session; 0 means none, and any callback carrying a different id is
	 * dropped.
	 */
	private long sessionId;
	private String requestLine;
	/**
	 * Kept across get, post and the authentication retry, so an Authorization header put here
	 * stays on the resent request.
	 */
	private HashMap<String, String> requestHeaders = new HashMap<String, String>();
	private HashMap<String, String> responseHeaders = new HashMap<String, String>();
	private int statusCode;
	private ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream();
	private StringBuilder headerBuffer = new StringBuilder();
	/**
	 * Set once the single authentication retry has been started; a later 401 then ends in
	 * onNoAccessError instead of another retry.
	 */
	private boolean sentAuthentication = false;
	private boolean gotHeaders = false;
	private String sep = "\r\n";
	private String sepOnlyN = "\n";
	private String username = "";
	private String password = "";
	private HTTPClientResult resultCallback;
	/**
	 * Stays -1 when the response has no Content-Length; the body is then complete only when the
	 * session closes.
	 */
	private int responseContentLength = -1;
	/**
	 * Makes onRequestComplete fire at most once, even if the length is reached and a close is
	 * reported afterwards.
	 */
	private boolean onRequestCompleteCalled = false;
	/**
	 * Increased before each Digest header is built and never reset, so the first Digest request
	 * sends nc 00000001.
	 */
	private int nonceCount = 0;
	private URL url = null;
	/**
	 * Must be set before a Digest challenge arrives, because addDigestAuth takes its cnonce from
	 * it.
	 */
	private RandomGenerator randomGenerator;
	private String deviceId;
	/**
	 * Lowercased scheme of the last challenge; while it is null, credentials from the URL are sent
	 * as Basic up front.
	 */
	private String authType = null;
	private String authParams;
	private SendMethod sendMethod;
	private Map<String, String> additionalRequestHeaders;
	private byte[] postBody;
	
	public HTTPClient(TCPProxyInterface tcpProxy, HTTPClientResult result)
	{
		this.tcpProxy = tcpProxy;
		resultCallback = result;
	}
	
	// URL text for logging, without the user credentials
	private static String urlForLog(URL url)
	{
		String text = url.toString();
		return url.getUserInfo() != null ? text.replace(url.getUserInfo() + "@", "") : text;
	}
	
	// The request line's target, which the Digest uri repeats: "/" for a URL with no path
	private static String requestTarget(URL url)
	{
		return (url.getPath().isEmpty() ? "/" : url.getPath()) + (url.getQuery() != null ? "?" + url.getQuery() : "");
	}
	
	/**
	 * Returns true once the proxy has handed out a nonzero session id; the request itself is
	 * written later, in accepted. Returns false when there is no proxy or connect gives 0, and no
	 * result callback is called in either case.
	 */
	public synchronized boolean get(String deviceId, URL url)
	{
		log.debug("get(deviceId=" + deviceId + ", url=" + urlForLog(url) + ")");
		
		this.url = url;
		this.deviceId = deviceId;
		sendMethod = SendMethod.GET;
		if(url.getUserInfo() != null)
		{
			// "user:secret" gives username user and password secret; with no colon, only the
			// username is set.
			String[] userInfo = url.getUserInfo().split(":");
			if(userInfo.length > 0) username = userInfo[0];
			if(userInfo.length > 1) password = userInfo[1];
		}
		
		requestLine = "GET " + requestTarget(url) + " HTTP/1.1";
		requestHeaders.put("Host", url.getHost());
		requestHeaders.put("Connection", "close");
		// After a challenge has set authType, the Authorization header built in handle is left in
		// place instead of being overwritten with Basic.
		if(authType == null && !username.equals(""))
		{
			addBasicAuth();
		}
		
		log.trace("authType: " + authType);
		log.trace("authParams: " + authParams);
		log.trace("nonceCount: " + nonceCount);
				
		if(tcpProxy == null)
		{
			log.warn("HTTPClient.get(): tcpProxy == null");
			return false;
		}
		
		// A URL with no explicit port gets the protocol's default port, for example 80 for http.
		sessionId = tcpProxy.connect(deviceId, url.getHost(), (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()), this);
		log.debug("HTTPClient: sessionId: " + sessionId + ", sending: " + requestLine);
		if(sessionId == 0)
		{
			log.debug("SessionId is 0. Returning false value!");
			return false;
		}
		return true;
	}
	
	/**
	 * Works like get, but also records the body and the extra headers so that the authentication
	 * retry can resend them. The body's length fills Content-Length, so body is dereferenced here.
	 */
	public synchronized boolean post(String deviceId, URL url, Map<String, String> additionalRequestHeaders, byte[] body)
	{
		log.debug("post(deviceId=" + deviceId + ", url=" + urlForLog(url) + ", additionalRequestHeaders=" + additionalRequestHeaders + ", body=" + body + ")");
		
		this.url = url;
		this.deviceId = deviceId;
		sendMethod = SendMethod.POST;
		this.additionalRequestHeaders = additionalRequestHeaders;
		postBody = body;
		if(url.getUserInfo() != null)
		{
			String[] userInfo = url.getUserInfo().split(":");
			if(userInfo.length > 0) username = userInfo[0];
			if(userInfo.length > 1) password = userInfo[1];
		}
		
		requestLine = "POST " + requestTarget(url) + " HTTP/1.1";
		requestHeaders.put("Host", url.getHost());
		requestHeaders.put("Connection", "close");
		requestHeaders.put("Content-Length", String.valueOf(body.length));
		if(additionalRequestHeaders != null)
		{
			// These are put after Host, Connection and Content-Length, so an extra header with one
			// of those names replaces the built-in value.
			requestHeaders.putAll(additionalRequestHeaders);
		}
		if(authType == null && !username.equals(""))
		{
			addBasicAuth();
		}
		
		log.trace("authType: " + authType);
		log.trace("authParams: " + authParams);
		log.trace("nonceCount: " + nonceCount);
				
		if(tcpProxy == null)
		{
			log.warn("HTTPClient.post(): tcpProxy == null");
			return false;
		}
		
		sessionId = tcpProxy.connect(deviceId, url.getHost(), (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()), this);
		log.debug("HTTPClient: sessionId: " + sessionId + ", sending: " + requestLine);
		if(sessionId == 0)
		{
			log.debug("SessionId is 0. Returning false value!");
			return false;
		}
		return true;
	}
	
	private void addBasicAuth()
	{
		log.trace("start addBasicAuth");
		// The token is the base64 of user:password; for example, "user:pw" gives "dXNlcjpwdw==".
		final String token = new String(Base64.encodeBase64((username + ":" + password)
				.getBytes()));
		requestHeaders.put("Authorization", "Basic " + token);
	}
	
	private String formatNonceCount(int nonceCount)
	{
		// With at least 8 integer digits, 1 becomes 00000001 and 255 becomes 00000255, the
		// fixed-width form that nc takes.
		final DecimalFormat nft = new DecimalFormat("#0000.###");
		nft.setMinimumIntegerDigits(8);
		nft.setDecimalSeparatorAlwaysShown(false);
		return nft.format(nonceCount);
	}
	
	private void addDigestAuth(String paramsText)
	{
		log.trace("start addDigestAuth(" + paramsText + ")");
		final Map<String, String> params = parseAuthenticateParams(paramsText);
		final String entityBody = "";
		final String cnonce = randomGenerator.generate();
		nonceCount++;
		final String nc = formatNonceCount(nonceCount);
		// The uri must match the request line's target, because the server hashes the target it
		// actually received.
		final String uri = requestTarget(url);
		final String token = generateDigestAuthHTTPToken(username, password,
				params.get("realm"), params.get("nonce"), cnonce, nc, uri,
				params.get("qop"), entityBody);
		
		final StringBuilder response = new StringBuilder();
		response.append("Digest username=\"").append(username).append("\",");
		response.append("realm=\"").append(params.get("realm")).append("\",");
		response.append("nonce=\"").append(params.get("nonce")).append("\",");
		response.append("uri=\"").append(uri).append("\",");
		// qop, nc and cnonce go only with a challenge that named a qop, as the token covers them
		// only then.
		if(params.get("qop") != null)
		{
			response.append("qop=").append(params.get("qop")).append(",");
			response.append("nc=").append(nc).append(",");
			response.append("cnonce=\"").append(cnonce).append("\",");
		}
		response.append("response=\"").append(token).append("\"");
		if(params.containsKey("opaque"))
		{
			response.append(",opaque=\"").append(params.get("opaque")).append("\"");
		}
		log.trace("Created digest token: " + response.toString());
		requestHeaders.put("Authorization", response.toString());
	}
	
	/**
	 * For realm="r", nonce="n1" this gives realm=r and nonce=n1, with keys lowercased and quotes
	 * removed. Parts that contain no '=' are dropped.
	 */
	private Map<String, String> parseAuthenticateParams(String paramsText)
	{
		Map<String, String> result = new HashMap<String, String>();
		// A value containing a comma is split apart; a value may contain '=', as base64 padding does.
		final String[] params = paramsText.split(",");
		for(int i = 0; i < params.length; i++)
		{
			final String[] paramValue = params[i].split("=", 2);
			if(paramValue.length == 2)
			{
				String key = paramValue[0].trim().toLowerCase();
				String value = paramValue[1].replace("\"", "").trim();
				result.put(key, value);
			}
		}
		return result;
	}
		
	private String generateDigestAuthHTTPToken(
			final String Username, final String Password, final String realm,
			final String nonce, final String cnonce, final String nc, final String uri,
			final String qop, final String entityBody)
	{
		// HA1 hashes user:realm:password and HA2 hashes method:uri, adding a hash of the entity
		// body for auth-int. With a qop, the response also mixes in nc, cnonce and qop.
		String ha1 = Utility.generateMD5(Username + ":" + realm + ":" + Password);
		String ha2Data = sendMethod + ":" + uri;
		if(qop != null && qop.equals("auth-int"))
		{
			ha2Data += ":" + Utility.generateMD5(entityBody);
		}
		String ha2 = Utility.generateMD5(ha2Data);
		String response = null;
		// Without a qop the shorter form is used, and addDigestAuth likewise leaves nc and cnonce
		// out of the header.
		if(qop == null || qop.length() == 0)
		{
			response = Utility.generateMD5(ha1 + ":" + nonce + ":" + ha2);
		}
		else
		{
			response = Utility.generateMD5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
		}
		
		return(response);
	}
	
	/**
	 * Sends the request line, each header as "name: value" and a blank line in a single send, with
	 * headers in HashMap order. For POST the body bytes follow the blank line in the same send.
	 */
	private void sendRequest()
	{
		log.trace("start sendRequest");
		final StringBuilder request = new StringBuilder(requestLine);
		request.append(sep);
		for(Map.Entry<String, String> entry : requestHeaders.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();
			request.append(key + ": " + value + sep);
		}
		request.append(sep);
		log.debug("sendRequest: " + requestLine);
		
		if(sendMethod == SendMethod.GET)
		{
			tcpProxy.send(sessionId, request.toString().getBytes());
		}
		else
		{
			// post
			ByteArrayOutputStream postBodyStream = new ByteArrayOutputStream();
			byte[] req = request.toString().getBytes();
			postBodyStream.write(req, 0, req.length);
			postBodyStream.write(postBody, 0, postBody.length);
			log.trace("request length: " + postBodyStream.size());
			tcpProxy.send(sessionId, postBodyStream.toByteArray());
		}
		
		// Resets header parsing so the response on this session is read from its start, without
		// the length of an earlier response.
		gotHeaders = false;
		responseContentLength = -1;
		headerBuffer = new StringBuilder();
	}
	
	private void extractResponseHeaders(String headersBuffer)
	{
		// The regex splits on either CRLF or a bare LF, so lines ended by either one are parsed.
		final String[] headerLines = headersBuffer.split(sep + "|" + sepOnlyN);
		responseHeaders.clear();
		for(int i = 0; i < headerLines.length; i++)
		{
			// Keys are lowercased for lookup. The value is all after the first ':', so it may
			// contain ':' itself.
			String[] headerLine = headerLines[i].split(":\\s*", 2);
			// TODO special case for set-cookie
			if(headerLine.length == 2)
			{
				// A header name that repeats keeps only its last value.
				responseHeaders.put(headerLine[0].toLowerCase(), headerLine[1]);
			}
		}
	}
	
	/**
	 * @return 
	 * True if further processing is required, false otherwise 
	 * (should return as all work has been done). 
	 * Should return false when NOT authorized or authorization is missing.
	 */
	private boolean handle()
	{
		// Only a 401 that carries a challenge is handled here; any other status, and a 401 with no
		// challenge, returns true and goes on to the normal error or completion path.
		if((this.statusCode == 401) && (responseHeaders.get("www-authenticate") != null))
		{
			log.trace("Authorization required");
			// 401=Unauthorized --> reply with user/pass
			if (this.sentAuthentication)
			{
				if(resultCallback != null)
				{
					resultCallback.onNoAccessError();
				}
				log.trace("disconnect");
				tcpProxy.disconnect(this.sessionId);
				return false;
			}
			else
			{
				final String auth = responseHeaders.get("www-authenticate");
				// The scheme is the text before the first space and the parameters are the rest; a
				// header with only a scheme has no parameters.
				final int spacePos = auth.indexOf(' ');
				// For Digest realm="r", nonce="n" the scheme is digest and the parameters are
				// realm="r", nonce="n".
				authType = (spacePos < 0 ? auth : auth.substring(0, spacePos)).toLowerCase();
				authParams = (spacePos < 0 ? "" : auth.substring(spacePos + 1));
				// Any scheme other than basic is answered as Digest.
				if(authType.equals("basic"))
				{
					log.trace("Authorization type: basic");
					// Basic auth
					addBasicAuth();
				}
				else
				{
					log.trace("Authorization type: digest");
					// Digest auth
					addDigestAuth(authParams);
				}
				log.trace("Sending auth request");
				// The old session is closed and a new one opened with the Authorization header;
				// the 401 body is discarded. The old session is detached first, so that a close
				// reported while disconnecting is not taken as the end of this request.
				final long oldSessionId = this.sessionId;
				this.sessionId = 0;
				tcpProxy.disconnect(oldSessionId);
				contentBuffer.reset();
				if(sendMethod == SendMethod.GET)
				{
					get(deviceId, url);
				}
				else
				{
					// assume post
					post(deviceId, url, additionalRequestHeaders, postBody);
				}
				// Set only after the resend has started; from then on, the next 401 on the new
				// session ends the attempt in onNoAccessError.
				sentAuthentication = true;
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void received(long sessionId, byte[] data)
	{
		// Parses the response as it arrives in chunks: text is buffered until the blank line after
		// the headers, then the status and headers are evaluated, and every later byte is appended
		// to the body.
		log.trace("start received " + data.length + " bytes for sessionId=" + sessionId + ")");
		
		if(this.sessionId != sessionId) return;
				
		if(gotHeaders)
		{
			contentBuffer.write(data, 0, data.length);
		}
		else
		{
			final int prevHeaderBufferSize = headerBuffer.length();
			// The headers may be split across several chunks, so text is accumulated until the
			// blank line appears.
			headerBuffer.append(new String(data));
			
			int headersEnd = headerBuffer.indexOf(sep+sep);
			if(headersEnd < 0)
			{
				headersEnd = headerBuffer.indexOf(sepOnlyN+sepOnlyN);
			}
			
			// This is the header end's offset within the current chunk. For example, if the buffer
			// held 10 characters before this chunk and the blank line starts at index 30, the
			// offset is 20.
			final int headersEndData = headersEnd - prevHeaderBufferSize;
			
			// An index of 0 would mean the response starts with a blank line, so only a positive
			// index counts as complete headers.
			if(headersEnd > 0)
			{
				// headers complete
				log.trace("headerBuffer: " + headerBuffer.toString());
				
				// The status code is the second token: "HTTP/1.1 401 Unauthorized" gives 401. A
				// non-numeric code throws here.
				// The status line ends like the headers, with CRLF or a bare LF.
				final int responseLineEnd = headerBuffer.indexOf(headerBuffer.indexOf(sep + sep) >= 0 ? sep : sepOnlyN);
				final String responseLine = headerBuffer.substring(0, responseLineEnd);
				
				final String[] responseLineParts = responseLine.split(" ");
				
				// With fewer than two tokens there is no status code, so onError is reported and
				// the session is closed.
				if(responseLineParts.length < 2)
				{
					if(resultCallback != null)
					{
						resultCallback.onError(contentBuffer.toByteArray());
					}
					tcpProxy.disconnect(this.sessionId);
					return;
				}
				
				final String statusCodeStr = responseLineParts[1];
				this.statusCode = Integer.parseInt(statusCodeStr);
				
				int endOfHeaders = headerBuffer.indexOf(sep + sep);
				int sepLength = sep.length();
				if(endOfHeaders < 0)
				{
					endOfHeaders = headerBuffer.indexOf(sepOnlyN + sepOnlyN);
					sepLength = sepOnlyN.length();
				}
				
				// Header lines begin right after the status line's terminator.
				final int startOfHeaders = responseLineEnd + sepLength;
				
				// When the blank line directly follows the status line, there are no headers and
				// responseContentLength stays -1.
				if(startOfHeaders < endOfHeaders)
				{
					final String headersBuffer = headerBuffer.substring(startOfHeaders, endOfHeaders);
					log.trace("got headers: " + headersBuffer);
					extractResponseHeaders(headersBuffer);
					if(responseHeaders.containsKey("content-length"))
					{
						responseContentLength = Integer.parseInt(responseHeaders.get("content-length"));
					}
				}
				
				this.gotHeaders = true;
				
				log.trace("end of headers: " + (headersEndData + sepLength*2));
				
				// are there some pieces of response body in this batch of bytes?
				if(headersEndData + sepLength*2 < data.length)
				{
					contentBuffer.write(data, headersEndData + sepLength*2, data.length - headersEndData - sepLength*2);
				}
				
				// Handle authentication scenario
				if(statusCode == 401)
				{
					// Without Content-Length the length is -1, so this wait never applies and the
					// challenge is handled at once. Otherwise the later chunks go through the body
					// path and handle runs there.
					if(contentBuffer.size() < responseContentLength)
					{
						// Content not complete --> Get full response body before handling
						return;
					}
					if(!handle())
					{
						// Is this the response to an authentication request?
						return;
					}
				}
				
				// Reached for every status but a handled 401: anything outside 200..299 reports
				// onHttpError with the body received so far and closes the session.
				if((statusCode < 200) || (statusCode >= 300))
				{
					// Error in response
					if(resultCallback != null)
					{
						resultCallback.onHttpError(statusCode, contentBuffer.toByteArray());
					}
					tcpProxy.disconnect(this.sessionId);
					return;
				} 
				else
				{
					// Response can be good
					if(resultCallback != null)
					{
						// Only a 2xx response reaches onGotHeaders, and it does so before any
						// completion is reported.
						resultCallback.onGotHeaders(responseHeaders);
					}
				}
			}
		}
		// Completion by length: once the buffered body reaches Content-Length, the result is
		// reported and the session is closed.
		if((responseContentLength != -1) && (contentBuffer.size() >= responseContentLength))
		{
			// A 401 whose body had to be awaited is handled here; for any other status, handle
			// returns true and completion goes on.
			if(!this.sentAuthentication)
			{
				if(!handle())
				{
					return;
				}
			}
			if(!this.onRequestCompleteCalled && (resultCallback != null))
			{
				log.debug("calling onRequestComplete (contentLength)");
				resultCallback.onRequestComplete(this.statusCode, contentBuffer.toByteArray());
				onRequestCompleteCalled = true;
			}
			// If the proxy then reports the close, onRequestCompleteCalled keeps closed from
			// reporting a second time.
			tcpProxy.disconnect(this.sessionId);
		}
	}


	// Synchronized with get and post: an acceptance that comes before connect has returned waits
	// for the session id, instead of being taken for another session's.
	@Override
	public synchronized void accepted(long sessionId)
	{
		log.debug("start accepted(" + sessionId + ")");
		if(this.sessionId != sessionId) return;
		// This writes the request for the first connection and for the reconnection after a 401
		// alike.
		sendRequest();
	}

	@Override
	public void error(long sessionId)
	{
		log.debug("start error(" + sessionId + ")");
		if(this.sessionId != sessionId) return;
		if(resultCallback != null)
		{
			// The session id is left as it is, so a later closed for the same session is still
			// processed.
			resultCallback.onError(contentBuffer.toByteArray());
		}
	}

	@Override
	public void closed(long sessionId)
	{
		log.debug("start closed(" + sessionId + ")");
		if(this.sessionId != sessionId) return;
		// When headers have arrived, a close ends the body; this is how a response without
		// Content-Length completes. Without headers, a close is reported as an error.
		if(gotHeaders)
		{
			if(!this.onRequestCompleteCalled && (resultCallback != null))
			{
				log.debug("calling onRequestComplete (closed)");
				resultCallback.onRequestComplete(this.statusCode, contentBuffer.toByteArray());
				onRequestCompleteCalled = true;
			}
			// Clearing the id makes every later callback for this session ignored.
			this.sessionId = 0;
		}
		else
		{
			if(resultCallback != null)
			{
				resultCallback.onError(contentBuffer.toByteArray());
			}
		}
	}

	@Override
	public void deviceDisconnected(long sessionId)
	{
		log.debug("start deviceDisconnected(" + sessionId + ")");
		if(this.sessionId != sessionId) return;
		if(resultCallback != null)
		{
			// Reports onError with the body received so far; the session id is not cleared.
			resultCallback.onError(contentBuffer.toByteArray());
		}
	}
	
	public void setRandomGenerator(RandomGenerator randomGenerator)
	{
		// Needed only when a Digest challenge is answered.
		this.randomGenerator = randomGenerator;
	}
	
	public int getStatusCode()
	{
		// 0 until a status line has been parsed.
		return this.statusCode;
	}
	
	public void cancel()
	{
		// Uses whatever id is current, which is 0 once a close has been handled or while the
		// retry's connect is pending.
		tcpProxy.disconnect(sessionId);
	}
	
}
