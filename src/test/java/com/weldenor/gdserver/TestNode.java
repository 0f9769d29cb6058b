/*
 * Starts one CommServer node per JVM for all tests and gives them ways to reach it. start builds
 * self-signed PKCS12 keystores with the JDK keytool in a temporary directory and makes the JVM
 * trust them. It then writes a settings file and short-timeout system properties, starts
 * AppServerStandIn, and runs GDServer on a daemon thread until its Spring context exists and
 * /rest/version answers. The helpers all read the static dir, appServer and server fields that
 * start sets, so start must run first. They send REST calls to the node, reach its beans through
 * the Jetty web app, connect GatewayDeviceStandIn devices and poll the app server's recorded
 * messages.
 */
package com.weldenor.gdserver;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.AppServerStandIn;
import standin.GatewayDeviceStandIn;

/**
 * One CommServer node for all tests, started as GDServer.main does, with short timeouts, an HTTPS
 * listener and the app server stand-in it reports to.
 */
public final class TestNode {

    /**
     * Port 18080 must match WebServer.listenPort, which start writes into the settings file.
     */
    public static final String REST = "http://127.0.0.1:18080/rest";
    /**
     * One password for every keystore and key entry and for trust.p12; keytool gets it as
     * -storepass on every call.
     */
    public static final String PASSWORD = "changeit";

    /**
     * Temporary directory for the keystores, certificates, settings and log4j copy; keytool runs
     * with it as working directory, so its relative file names resolve here. It is null until
     * start runs.
     */
    public static Path dir;
    public static AppServerStandIn appServer;
    /**
     * Non-null once start has run, which turns later start calls into no-ops so every test class
     * shares the same node.
     */
    private static GDServer server;

    private TestNode() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        dir = Files.createTempDirectory("commserver-test");
        keystore("web", "web.p12");
        keystore("device", "device.p12");
        // Each certificate is exported as PEM text (-rfc) and imported into trust.p12, so the
        // trust store ends up holding both the "web" and the "device" certificates.
        for (String alias : new String[] { "web", "device" }) {
            keytool("-exportcert", "-alias", alias, "-keystore", alias + ".p12", "-rfc", "-file", alias + ".crt");
            keytool("-importcert", "-noprompt", "-alias", alias, "-file", alias + ".crt", "-keystore", "trust.p12");
        }
        // Sets the JVM-wide default trust store so HTTPS connections made in this JVM accept the
        // two self-signed certificates; it has to be set before the default SSL context is first
        // created.
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

        Path settings = dir.resolve("settings.properties");
        // The HTTPS listener on 18443 serves the web.p12 key, whose certificate is for 127.0.0.1.
        Files.writeString(settings, "WebServer.listenPort=18080\nWebServer.sslListenPort=18443\n"
                + "WebServer.keyStorePath=" + dir.resolve("web.p12") + "\nWebServer.keyStorePassword=" + PASSWORD
                + "\nWebServer.keyManagerPassword=" + PASSWORD + "\n");
        // Set before new Settings() runs below.
        System.setProperty("com.weldenor.gdserver.settings", settings.toString());
        Path log4j = dir.resolve("log4j.properties");
        // The relative source path means the tests must run with the project root as working
        // directory.
        Files.copy(Paths.get("src/main/resources/log4j.properties"), log4j);
        System.setProperty("resourceReloader.log4j.config", log4j.toString());
        System.setProperty("resourceReloader.log4j.sleep[ms]", "200");
        // Short timings keep the tests fast: devices go inactive after 4 s, checked every 0.5 s,
        // and blocks last 0.1 min (6 s).
        System.setProperty("GDConnection.inactivityTimeout[ms]", "4000");
        System.setProperty("GDConnection.inactivityCheckPeriod[ms]", "500");
        System.setProperty("security.blockPeriods[min]", "0.1");
        System.setProperty("security.automaticUnblockingEnabled", "true");
        System.setProperty("mail.worker.sleep[ms]", "100");
        // UpnpForwardingTest relies on these values: the port pool ends at 15802, and 15890 is the
        // static port it expects to be checked.
        System.setProperty("UpnpPortForwarding.portPoolEnd", "15802");
        System.setProperty("UpnpPortForwarding.staticExternalPort", "15890");

        // The app server listens on 18070 and posts its answers back to the node's plain HTTP
        // port.
        appServer = new AppServerStandIn(18070, "http://127.0.0.1:18080");
        appServer.start();
        server = new GDServer(new Settings());
        // server.start runs on a daemon thread so start can return and the JVM can exit after the
        // tests. Exceptions are only printed, so a failed start shows up as the assertNotNull
        // timeout below.
        Thread thread = new Thread(() -> {
            try {
                server.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "test-node");
        thread.setDaemon(true);
        thread.start();
        // Polls up to 120 × 250 ms = 30 s for the Spring context; context() gives null until
        // Jetty's handler is a WebAppContext.
        for (int i = 0; i < 120 && context() == null; i++) {
            Thread.sleep(250);
        }
        assertNotNull(context(), "node did not start");
        // Then waits up to 40 × 250 ms = 10 s for /version. Nothing is asserted here, so a node
        // that never answers fails later, in the tests.
        for (int i = 0; i < 40 && !responds(); i++) {
            Thread.sleep(250);
        }
    }

    private static void keystore(String alias, String file) throws Exception {
        keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "30", "-keystore", file);
    }

    private static void keytool(String... args) throws Exception {
        // Five extra slots: the keytool path first and four fixed arguments last. For example, 3
        // arguments give 8 elements: [0] keytool, [1..3] the arguments, [4..7] -storetype PKCS12
        // -storepass PASSWORD.
        String[] command = new String[args.length + 5];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(new String[] { "-storetype", "PKCS12", "-storepass", PASSWORD }, 0, command, args.length + 1, 4);
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads all output (stderr is merged in) before waitFor, so a full pipe cannot stall
        // keytool.
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", args));
        }
    }

    /**
     * Any IOException, such as a refused connection or an error status, counts as not responding
     * yet.
     */
    private static boolean responds() {
        try {
            return text("GET", "/version", null) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** The node's Spring context, found through its Jetty web application. */
    public static ApplicationContext context() throws Exception {
        // Reflection reads the private server field of the WebServer held in GDServer's server
        // field, to get the Jetty Server.
        Field webServer = WebServer.class.getDeclaredField("server");
        webServer.setAccessible(true);
        Server jetty = server.server == null ? null : (Server) webServer.get(server.server);
        // Stays null while GDServer has not built its WebServer or Jetty, or while the handler is
        // not yet a WebAppContext; start polls on this.
        if (jetty == null || !(jetty.getHandler() instanceof WebAppContext)) {
            return null;
        }
        return WebApplicationContextUtils.getWebApplicationContext(((WebAppContext) jetty.getHandler()).getServletContext());
    }

    public static <T> T bean(Class<T> type) throws Exception {
        // Only works after start has succeeded; before that, context() is null and this call
        // throws.
        return context().getBean(type);
    }

    public static String text(String method, String path, String body) throws IOException {
        // HttpURLConnection's getInputStream throws an IOException for status codes of 400 and
        // above, so REST errors reach callers as exceptions, not as text.
        HttpURLConnection connection = (HttpURLConnection) new URL(REST + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            // The content type follows the body's first character: "{\"a\":1}" is sent as
            // application/json, and "abc" as text/plain.
            connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static JsonObject json(String method, String path, String body) throws IOException {
        // Throws if the answer is not a JSON object.
        return JsonParser.parseString(text(method, path, body)).getAsJsonObject();
    }

    public static JsonObject get(String path) throws IOException {
        return json("GET", path, null);
    }

    public static String status(JsonObject response) {
        return response.get("status").getAsString();
    }

    /** A device stand-in with a 1 s keepalive, connected and verified. */
    public static GatewayDeviceStandIn device(String mac, Consumer<GatewayDeviceStandIn.Options> setup) throws Exception {
        GatewayDeviceStandIn.Options options = new GatewayDeviceStandIn.Options();
        options.mac = mac;
        options.keepaliveSeconds = 1;
        options.keystore = dir.resolve("device.p12").toString();
        // setup runs after the defaults, so a caller can override mac, keepalive or keystore as
        // well as set other options.
        setup.accept(options);
        GatewayDeviceStandIn device = new GatewayDeviceStandIn(options);
        device.connect();
        // Allows 10 s for the TLS connection and handshake before the device counts as failed.
        assertNotNull(device.awaitEvent("CONNECTED", 10000), "device " + mac + " did not connect");
        // the registration notice follows the storing of the device's session
        assertNotNull(device.awaitEvent("REGISTRATION", 5000, false), "device " + mac + " got no registration notice");
        return device;
    }

    public static GatewayDeviceStandIn device(String mac) throws Exception {
        // Device with only the defaults: the given MAC, a 1 s keepalive and device.p12.
        return device(mac, options -> { });
    }

    /** Waits for the app server to receive a message of the type for the device. */
    public static AppServerStandIn.Message awaitMessage(String type, String mac) throws InterruptedException {
        // Polls up to 100 × 100 ms, about 10 s, and returns the first match in arrival order or
        // null. Messages from earlier tests stay recorded, so callers need a MAC no other test
        // uses.
        for (int i = 0; i < 100; i++) {
            for (AppServerStandIn.Message message : appServer.getMessages()) {
                if (message.type().equals(type) && message.mac().equals(mac)) {
                    return message;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
