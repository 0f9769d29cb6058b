/*
 * Entry point: main loads Settings and runs a WebServer, whose start blocks the main thread until
 * Jetty stops.
 */
package com.weldenor.gdserver;

import org.apache.log4j.Logger;

public class GDServer {

    private static Logger logger = Logger.getLogger(GDServer.class);

    private Settings settings = null;

    WebServer server;

    public GDServer(Settings settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        new GDServer(new Settings()).start();
    }

    public void start() throws Exception {
        // Read from the jar manifest; null outside a packaged jar, and then printed as empty.
        String version=this.getClass().getPackage().getImplementationVersion();
        System.out.println("Starting CommServer "+(version!=null ? version : ""));
        server = new WebServer(settings);
        server.start();
    }
}
