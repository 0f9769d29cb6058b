/*
 * Builds and runs an embedded Jetty server from Settings: one HTTP connector, one HTTPS connector
 * or both, in front of a web application described by web.xml. start configures everything, starts
 * Jetty and then blocks in join until the server stops, so stop can only come from another thread
 * while start is running. A missing port pair or a missing keystore setting throws before Jetty is
 * started.
 */
package com.weldenor.gdserver;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebServer {

    private static Logger logger = Logger.getLogger(WebServer.class);

    private Settings settings = null;
    private Server server = null;

    /**
     * Relative to the working directory; used when no web.xml sits there.
     */
    private final String WEB_RESOURCES_DIR = "src/main/resources";
    private final String WEB_XML_FILE = "web.xml";

    /**
     * Defaults for the matching settings keys: 1024 queued connections, 32 KiB output buffer, 8
     * KiB request and response headers.
     */
    private static final int DEFAULT_BACKLOG = 1024;
    private static final int DEFAULT_OUTPUT_BUFFER_SIZE=32*1024;
    private static final int DEFAULT_REQUEST_HEADER_SIZE=8*1024;
    private static final int DEFAULT_RESPONSE_HEADER_SIZE=8*1024;
    /**
     * Not read from settings: every connector gets 30000 ms.
     */
    private static final int DEFAULT_IDLE_TIMEOUT=30*1000;

    public WebServer(Settings settings) {
        this.settings = settings;
    }

    public void start() throws Exception {
        if(isStarted()) {
            throw new IllegalStateException("started");
        }

        server = new Server();
        // Either port may be null when its key is unset; the check below needs at least one.
        Integer httpPort = settings.getInteger("WebServer.listenPort");
        Integer httpsPort = settings.getInteger("WebServer.sslListenPort");
        Integer backlog = settings.getInteger("WebServer.backlog", DEFAULT_BACKLOG);
        Integer outputBufferSize = settings.getInteger("WebServer.outputBufferSize", DEFAULT_OUTPUT_BUFFER_SIZE);
        Integer requestHeaderSize = settings.getInteger("WebServer.requestHeaderSize", DEFAULT_REQUEST_HEADER_SIZE);
        Integer responseHeaderSize = settings.getInteger("WebServer.responseHeaderSize" , DEFAULT_RESPONSE_HEADER_SIZE);
        // Both headers are off unless the settings turn them on.
        boolean sendServerVersion = settings.getBoolean("WebServer.sendServerVersion", false);
        boolean sendDateHeader =  settings.getBoolean("WebServer.sendDateHeader", false);

        HttpConfiguration http_config = new HttpConfiguration();
        // Scheme and port Jetty uses when it redirects to the secure channel.
        http_config.setSecureScheme("https");
        http_config.setOutputBufferSize(outputBufferSize);
        http_config.setRequestHeaderSize(requestHeaderSize);
        http_config.setResponseHeaderSize(responseHeaderSize);
        http_config.setSendServerVersion(sendServerVersion);
        http_config.setSendDateHeader(sendDateHeader);

        if(httpPort == null && httpsPort == null) {
            throw new IllegalStateException("Either httpPort or httpsPort should be defined");
        }

        if(httpPort != null) {
            ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http_config));
            connector.setPort(httpPort);
            // Backlog sets how many pending connections the OS may queue, 1024 by default.
            connector.setAcceptQueueSize(backlog);
            connector.setIdleTimeout(DEFAULT_IDLE_TIMEOUT);
            server.addConnector(connector);
            logger.info("Listening http on "+httpPort);
        }

        if(httpsPort != null) {
            //HTTPS Configuration
            http_config.setSecurePort(httpsPort);
            SslContextFactory sslContextFactory = new SslContextFactory();
            String keyStorePath = settings.getString("WebServer.keyStorePath");
            // Each of the three keystore settings is required; a missing one throws before Jetty
            // starts.
            if(keyStorePath == null) {
                 throw new IllegalArgumentException("keyStorePath is null");
            }
            sslContextFactory.setKeyStorePath(keyStorePath);
            String keyStorePassword = settings.getString("WebServer.keyStorePassword");
            if(keyStorePassword == null) {
                throw new IllegalArgumentException("keyStorePassword is null");
            }
            sslContextFactory.setKeyStorePassword(keyStorePassword);
            String keyManagerPassword = settings.getString("WebServer.keyManagerPassword");
            if(keyManagerPassword == null) {
                throw new IllegalArgumentException("keyManagerPassword is null");
            }
            sslContextFactory.setKeyManagerPassword(keyManagerPassword);
            // Copied so the SecureRequestCustomizer, which marks requests secure and adds TLS
            // details, applies only to the HTTPS connector.
            HttpConfiguration https_config = new HttpConfiguration(http_config);
            https_config.addCustomizer(new SecureRequestCustomizer());
            // TLS is decrypted first, then handed to the HTTP/1.1 factory named by the protocol
            // string.
            ServerConnector sslConnector = new ServerConnector(server, new SslConnectionFactory(sslContextFactory,HttpVersion.HTTP_1_1.asString()), new HttpConnectionFactory(https_config));
            sslConnector.setPort(httpsPort);
            sslConnector.setAcceptQueueSize(backlog);
            sslConnector.setIdleTimeout(DEFAULT_IDLE_TIMEOUT);
            server.addConnector(sslConnector);
            logger.info("Listening https on "+httpsPort);
        }

        WebAppContext context = new WebAppContext();
        // A web.xml in the working directory wins and resources are served from there; otherwise
        // both come from src/main/resources.
        if(Files.exists(Paths.get(WEB_XML_FILE))){
            context.setDescriptor(WEB_XML_FILE);
            context.setResourceBase(".");
        } else {
            context.setDescriptor(WEB_RESOURCES_DIR +"/"+WEB_XML_FILE);
            context.setResourceBase(WEB_RESOURCES_DIR);
        }

        context.setContextPath("/");
        // Classes are looked up in the server's classpath before the web application's.
        context.setParentLoaderPriority(true);

        server.setHandler(context);
        server.start();
        server.join();
    }

    public boolean isStarted() {
        return server != null;
    }

    public void stop() throws Exception {
        if(!isStarted()){
            throw new IllegalStateException("!started");
        }
        server.stop();
        server.join();
        // Cleared after join so isStarted turns false and start may run again.
        server = null;
    }
}
