/*
 * Builds the application's Spring "httpClient" bean, a DefaultHttpClient over an injected
 * connection manager. The constructor sets 2000 ms socket-read and connect timeouts and turns on
 * stale-connection checking. When the proxy address property is not blank, it also routes every
 * request through that proxy.
 */
package belrabex.HTTPClient;

import com.weldenor.gdserver.util.Utils;

import org.apache.http.HttpHost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("httpClient")
public class ApacheHttpClient extends DefaultHttpClient
{
	private static final Logger log = Logger.getLogger(ApacheHttpClient.class);
	
	/**
	 * The proxy address defaults to empty, which leaves the client without a proxy, and the proxy
	 * port defaults to 80.
	 */
	@Autowired
	public ApacheHttpClient(ClientConnectionManager conman, @Value("${httpclient.proxy.address:}") String proxyAddress, @Value("${httpclient.proxy.port:80}") Integer proxyPort)
	{
		super(conman);
		
		// set timeouts and staleness checking
		HttpConnectionParams.setSoTimeout(getParams(), 2000);
        HttpConnectionParams.setConnectionTimeout(getParams(), 2000);
		HttpConnectionParams.setStaleCheckingEnabled(getParams(), true);
		
		// set up proxy
		if(!Utils.isBlank(proxyAddress))
		{
			log.debug("Creating HttpClient with proxy: " + proxyAddress + ", " + proxyPort);
			HttpHost proxy = new HttpHost(proxyAddress, proxyPort);
			this.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		else
		{
			log.debug("Creating HttpClient without proxy");
		}
	}
}
