/*
 * Builds TLS sockets for Apache HttpClient that may negotiate only one cipher suite. The static
 * createSSLContext runs before the superclass constructor, setting up a TLS context from the
 * default key manager and the default trust store; any failure is logged and turned into an
 * IllegalStateException, so the factory is never built without a context. Every socket-creating
 * override first lets the superclass build the socket, then passes it through sslize. sslize casts
 * it to SSLSocket and enables only the configured suite. Host names are checked with the
 * browser-compatible verifier.
 */
package belrabex.HTTPClient;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

/** 
 * Apache SSLSocketFactory that restricts every created socket to a single
 * cipher suite chosen by the caller.
 */
public class SSLSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {
	private static final Logger log = Logger.getLogger(SSLSocketFactory.class);
			
	/**
	 * Static because it has to run as the argument to super, before any instance field exists.
	 */
	private static SSLContext createSSLContext() {
		try 
		{
			// get keyManagers from the keyManagerFactory
			final KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// A null key store and password take the key manager factory's defaults.
			kmfactory.init(null, null);
			final KeyManager[] keymanagers = kmfactory.getKeyManagers();
			
			// Get trustManagers from the trustManagerFactory
			final TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore truststore = null;
			// A null KeyStore makes the trust manager factory fall back to the JVM's default trust
			// store.
			tmfactory.init(truststore);
			final TrustManager[] trustmanagers = tmfactory.getTrustManagers();

			// Create the sslContext
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keymanagers, trustmanagers, null);
			return sslContext;
		} 
		catch (final Throwable e) {
			log.error("SSL context was not created:"+e.getMessage(), log.isDebugEnabled() ? e : null);
			// The cause is logged with its stack trace only at debug level; the exception thrown
			// carries no message or cause.
			throw new IllegalStateException();
		}
	}

	private String cipherSuite = null;

	public SSLSocketFactory(String cipherSuite){
		// cipherSuite is assigned after super returns, so no socket can be created before the
		// field is set.
		super(createSSLContext(), org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		this.cipherSuite = cipherSuite;
	}

	// Restrict the created socket to the chosen cipher suite.
	private Socket sslize(Socket s){
		SSLSocket sock = (SSLSocket) s;
		// Replaces the enabled list with this one suite, so a handshake fails if the server does
		// not support it.
		sock.setEnabledCipherSuites(new String[] {cipherSuite} );
		return sock;
	}

	@Override
	public Socket createSocket(HttpParams params) throws IOException {
		Socket s = super.createSocket(params);
		return sslize(s);
	}

	@Deprecated
	@Override
	public Socket createSocket() throws IOException {
		Socket s = super.createSocket();
		return sslize(s);
	}

	@Deprecated
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		Socket s = super.createSocket(socket, host, port, autoClose);
		return sslize(s);
	}

	@Override
	public Socket createLayeredSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		Socket s = super.createLayeredSocket(socket, host, port, autoClose);
		return sslize(s);
	}
}
