package com.weldenor.gdserver;

import static com.weldenor.gdserver.TestNode.awaitMessage;
import static com.weldenor.gdserver.TestNode.device;
import static com.weldenor.gdserver.TestNode.get;
import static com.weldenor.gdserver.TestNode.json;
import static com.weldenor.gdserver.TestNode.status;
import static com.weldenor.gdserver.TestNode.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.weldenor.gdserver.service.impl.HttpProxySessions;

import belrabex.GDErrorCode;
import belrabex.TCPProxy.TCPProxy;
import belrabex.TCPProxy.TCPProxyApp;
import belrabex.Utility;
import belrabex.HTTPClient.HTTPClient;
import belrabex.tcpclient.TCPClient;
import standin.GatewayDeviceStandIn;

/**
 * The device applications driven through the REST API: exec, ICE, logger, TCP proxy, HTTP client,
 * REST proxy and proxy verification.
 */
class DeviceApplicationsTest {

    private static final String MAC = "00:33:00:00:00:01";
    private static GatewayDeviceStandIn device;
    private static HttpServer web;
    private static ServerSocket echo;

    @BeforeAll
    static void start() throws Exception {
        TestNode.start();
        device = device(MAC);
        // Port 0 lets the system pick a free port; url() reads it back.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context echoes method, URI, body and X-Test header joined by spaces, so an
        // empty body gives two spaces and a missing header prints "null", as in "GET /plain?q=1
        // null".
        web.createContext("/", exchange -> answer(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " " + exchange.getRequestHeaders().getFirst("X-Test")));
        // Basic auth in realm "test"; only user "user" with password "pw" passes, and anything
        // else gets 401 from the authenticator.
        web.createContext("/basic", exchange -> answer(exchange, 200, "basic ok")).setAuthenticator(new BasicAuthenticator("test") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("user") && password.equals("pw");
            }
        });
        web.createContext("/digest", DeviceApplicationsTest::digest);
        web.start();
        // Shared echo server on loopback; each accepted client gets its own thread that copies
        // input back until the client closes.
        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread echoes = new Thread(() -> {
            try {
                while (true) {
                    Socket client = echo.accept();
                    new Thread(() -> {
                        try (client) {
                            client.getInputStream().transferTo(client.getOutputStream());
                        } catch (IOException ignored) {
                        }
                    }).start();
                }
            } catch (IOException closed) {
            }
        });
        // Daemon, so a leftover accept loop does not keep the test JVM alive.
        echoes.setDaemon(true);
        echoes.start();
    }

    @AfterAll
    static void stop() throws Exception {
        device.disconnect();
        web.stop(0);
        echo.close();
    }

    /**
     * The length is declared up front, so the response is sent with a Content-Length and the
     * exchange is closed after the one write.
     */
    private static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Digest (RFC 2617, qop=auth) with user "user", password "pw" and a base64 nonce. */
    private static void digest(HttpExchange exchange) throws java.io.IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Digest ")) {
            Map<String, String> params = new HashMap<>();
            // Parses the name=value pairs after the 7-character "Digest " prefix; quotes are
            // optional, and a value stops at a comma or a quote.
            Matcher param = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(authorization.substring(7));
            while (param.find()) {
                params.put(param.group(1), param.group(2));
            }
            // HA1 hashes user, realm and password, and HA2 hashes the method with the uri that the
            // client claims.
            String ha1 = Utility.generateMD5("user:test:pw");
            String ha2 = Utility.generateMD5(exchange.getRequestMethod() + ":" + params.get("uri"));
            // The expected response hashes HA1, the nonce from the challenge, nc, cnonce, qop
            // "auth" and HA2, all joined by colons.
            String expected = Utility.generateMD5(ha1 + ":bjBuY2U=:" + params.get("nc") + ":" + params.get("cnonce") + ":auth:" + ha2);
            // The claimed uri must also equal the real request URI including its query, so a
            // client hashing a different path is refused.
            if (expected.equals(params.get("response")) && exchange.getRequestURI().toString().equals(params.get("uri"))) {
                answer(exchange, 200, "digest ok");
                return;
            }
        }
        // Any missing or wrong credentials get a fresh challenge with a 401, which is what a
        // Digest client retries against.
        exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"test\", qop=\"auth\", nonce=\"bjBuY2U=\", opaque=\"0paque\"");
        answer(exchange, 401, "denied");
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    @Test
    void commandRunsOnTheDevice() throws Exception {
        // The URL-encoded command prints "hi" and exits with 3, so the result carries both the
        // output and the exit status.
        JsonObject result = get("/device/" + MAC + "/executeCommand?command=echo%20hi%3B%20exit%203").getAsJsonObject("result");
        assertEquals("hi\n", result.get("output").getAsString());
        assertEquals(3, result.get("statusCode").getAsInt());
        // A 3 s sleep against a 1 s timeout must come back as FAILURE.
        assertEquals("FAILURE", status(get("/device/" + MAC + "/executeCommand?command=sleep%203&timeout=1")));
        assertEquals("NO_COMMAND", get("/device/" + MAC + "/executeCommand").get("errorCode").getAsString());
    }

    @Test
    void candidatesComeFromTheDevice() throws Exception {
        JsonObject response = get("/device/" + MAC + "/candidates?stunAddr=10.1.1.1&stunPort=3478&turnAddr=10.2.2.2&turnPort=3479"
                + "&turnUser=alice&turnPass=secret&candidates=remote-cand");
        assertEquals("candidate:1 1 UDP 2130706431 192.168.1.10 50000 typ host", response.get("candidates").getAsString());
        assertEquals(50000, response.get("portRangeStart").getAsInt());
        assertEquals(50010, response.get("portRangeEnd").getAsInt());
        // The device-side event proves every STUN, TURN and remote-candidate parameter reached the
        // device.
        assertNotNull(device.awaitEvent("ICE stun=10.1.1.1:3478 turn=alice@10.2.2.2:3479 remote=remote-cand", 5000));
        // Leaving out only stunPort is enough to be refused with NO_STUN_PORT.
        assertEquals("NO_STUN_PORT", get("/device/" + MAC + "/candidates?stunAddr=10.1.1.1&turnAddr=10.2.2.2&turnPort=3479"
                + "&turnUser=alice&turnPass=secret&candidates=c").get("errorCode").getAsString());
    }

    @Test
    void loggerConfigurationReachesTheDevice() throws Exception {
        assertEquals("SUCCESS", status(json("POST", "/device/" + MAC + "/log", "log4j.rootLogger=DEBUG")));
        assertNotNull(device.awaitEvent("LOGGER_CONFIG log4j.rootLogger=DEBUG", 5000));
        // An empty body is refused before anything is sent to the device.
        assertEquals("NO_LOGGER_CONFIGURATION", json("POST", "/device/" + MAC + "/log", "").get("errorCode").getAsString());
    }

    @Test
    void tcpProxyRelaysThroughTheDevice() throws Exception {
        // A one-shot echo service with backlog 1, separate from the shared echo server and serving
        // exactly one client.
        try (ServerSocket service = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                try (Socket client = service.accept()) {
                    client.getInputStream().transferTo(client.getOutputStream());
                } catch (java.io.IOException ignored) {
                }
            });
            echo.start();
            // localPort=0 lets the node choose the listening port, which the response returns.
            int port = get("/device/" + MAC + "/tcpProxy?localPort=0&dstAddress=127.0.0.1&dstPort=" + service.getLocalPort()).get("localPort").getAsInt();
            byte[] data = new byte[5000];
            for (int i = 0; i < data.length; i++) {
                // The cast wraps, so the 5000 bytes repeat the values 0..255 and any reordering or
                // loss shows up in the comparison.
                data[i] = (byte) i;
            }
            try (Socket client = new Socket("127.0.0.1", port)) {
                // readNBytes blocks until all 5000 bytes or EOF, so the timeout turns a stalled
                // relay into a failure instead of a hang.
                client.setSoTimeout(10000);
                OutputStream out = client.getOutputStream();
                out.write(data);
                InputStream in = client.getInputStream();
                assertArrayEquals(data, in.readNBytes(data.length));
            }
        }
    }

    /** A TCP proxy listener through the device to the echo service; returns its local port. */
    private static int echoProxy(String mac) throws Exception {
        return get("/device/" + mac + "/tcpProxy?localPort=0&dstAddress=127.0.0.1&dstPort=" + echo.getLocalPort()).get("localPort").getAsInt();
    }

    private static void assertEchoes(Socket client) throws Exception {
        client.setSoTimeout(10000);
        client.getOutputStream().write("ping".getBytes());
        // Exactly the four sent bytes must come back.
        assertArrayEquals("ping".getBytes(), client.getInputStream().readNBytes(4));
    }

    @Test
    void tcpProxyOutlivesAClientResetWhileItsDataWaits() throws Exception {
        int port = echoProxy(MAC);
        Socket reset = new Socket();
        // A small receive buffer plus a writer that nobody reads from lets the 3,000,000 echoed
        // bytes back up inside the proxy.
        reset.setReceiveBufferSize(4096);
        reset.connect(new InetSocketAddress("127.0.0.1", port));
        new Thread(() -> {
            try {
                reset.getOutputStream().write(new byte[3000000]);
            } catch (IOException closed) {
            }
        }).start();
        // the client reads nothing, so the echo fills its buffers and waits in the proxy
        Thread.sleep(2000);
        // SO_LINGER with 0 makes close send a reset instead of a normal close while the proxy
        // still holds unsent data.
        reset.setSoLinger(true, 0);
        reset.close();
        // A new client on the same listener must still be echoed, so the reset may end only its
        // own connection, not the listener.
        try (Socket client = new Socket("127.0.0.1", port)) {
            assertEchoes(client);
        }
    }

    @Test
    void tcpProxyClientsAreLetGoWhenTheirSessionEnds() throws Exception {
        try (Socket client = new Socket("127.0.0.1", echoProxy(MAC))) {
            assertEchoes(client);
            // a session with no frame between two checks ends; a keepalive between them only delays that by one
            for (int i = 0; i < 3; i++) {
                TestNode.bean(TCPProxy.class).removeDeadDevices();
            }
            // -1 means the proxy closed the client's connection once its session ended.
            assertEquals(-1, client.getInputStream().read());
        }
        GatewayDeviceStandIn gone = device("00:33:00:00:00:02");
        int port = echoProxy("00:33:00:00:00:02");
        gone.disconnect();
        // Polls up to 50 × 100 ms = 5 s for the node to see the device as gone.
        for (int i = 0; i < 50 && !status(get("/device/00:33:00:00:00:02")).equals("CLUSTER_NOT_CONNECTED"); i++) {
            Thread.sleep(100);
        }
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(10000);
            // The listener of a device that left still accepts but must close the connection at
            // once, so the read sees EOF within the timeout.
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    void tcpProxyListenerStopsWithItsClientsAndRefusesATakenPort() throws Exception {
        // Built directly instead of through REST so the test can call stop and closed itself.
        TCPProxyApp app = new TCPProxyApp(0, MAC, "127.0.0.1", echo.getLocalPort(), TestNode.bean(TCPProxy.class), null);
        app.start();
        try (Socket first = new Socket("127.0.0.1", app.getLocalPort()); Socket second = new Socket("127.0.0.1", app.getLocalPort())) {
            assertEchoes(first);
            assertEchoes(second);
            // A second listener on a port already in use must fail to start with
            // IllegalStateException.
            assertThrows(IllegalStateException.class, new TCPProxyApp(app.getLocalPort(), MAC, "127.0.0.1", 1, null, null)::start);
            app.stop();
            // Stopping the listener must also close every client it had accepted, so both reads
            // see EOF.
            assertEquals(-1, first.getInputStream().read());
            assertEquals(-1, second.getInputStream().read());
        }
        // the clients have left, so a late close of their sessions finds no socket
        app.closed(1);
    }

    private JsonObject httpCommand(String method, String connectionType, String url, String extra) throws Exception {
        // The JSON is built by string concatenation, so url and extra are inserted as they stand
        // and must not contain unescaped quotes.
        return json("POST", "/device/" + MAC + "/httpclient",
                "{\"method\":\"" + method + "\",\"connectionType\":\"" + connectionType + "\",\"url\":\"" + url + "\"" + extra + "}");
    }

    private static String body(JsonObject response) {
        JsonObject result = response.getAsJsonObject("result");
        // Joins the status code and the base64-decoded body, for example "200 basic ok".
        return result.get("statusCode").getAsInt() + " " + new String(Base64.getDecoder().decode(result.get("body").getAsString()), StandardCharsets.UTF_8);
    }

    @Test
    void httpRequestsGoThroughTheDeviceOrDirect() throws Exception {
        // Nothing listens on port 1, so a direct connection fails and the command reports ERROR.
        assertEquals("ERROR", httpCommand("GET", "TCP_CLIENT", "http://127.0.0.1:1/refused", "").get("errorCode").getAsString());
        // Each case runs once through the device (TCP_PROXY) and once as a direct connection
        // (TCP_CLIENT), and both must give the same results.
        for (String type : new String[] { "TCP_PROXY", "TCP_CLIENT" }) {
            assertEquals("200 GET /plain?q=1  null", body(httpCommand("GET", type, url("/plain?q=1"), "")));
            String post = ",\"body\":\"" + Base64.getEncoder().encodeToString("hello".getBytes()) + "\",\"headers\":{\"X-Test\":\"yes\"}";
            assertEquals("200 POST /plain hello yes", body(httpCommand("POST", type, url("/plain"), post)));
            assertEquals("200 POST /plain?q=2 hello yes", body(httpCommand("POST", type, url("/plain?q=2"), post)));
            // An empty path must be sent as "/".
            assertEquals("200 GET /  null", body(httpCommand("GET", type, url(""), "")));
            // Credentials come from the URL's user-info part; the same request without them gets
            // the 401 below.
            assertEquals("200 basic ok", body(httpCommand("GET", type, url("/basic").replace("//", "//user:pw@"), "")));
            assertEquals(401, httpCommand("GET", type, url("/basic"), "").getAsJsonObject("result").get("statusCode").getAsInt());
            // The Digest case has a path and query, so it also checks that the client hashes the
            // full request URI the handler compares.
            assertEquals("200 digest ok", body(httpCommand("GET", type, url("/digest/x?y=1").replace("//", "//user:pw@"), "")), type);
            assertEquals("200 digest ok", body(httpCommand("POST", type, url("/digest/x?y=1").replace("//", "//user:pw@"), post)), type);
            assertEquals(401, httpCommand("GET", type, url("/digest"), "").getAsJsonObject("result").get("statusCode").getAsInt());
        }
        assertEquals("MALFORMED_URL", httpCommand("GET", "TCP_PROXY", "nope:/x", "").get("errorCode").getAsString());
        // The /proxy endpoint returns the target's raw body, without the status prefix that body()
        // adds.
        assertEquals("GET /plain?via=proxy  null", text("GET", "/proxy/" + MAC + "?url=" + url("/plain?via=proxy"), null));
    }

    @Test
    void responseWithoutLengthAfterTheAuthRetryIsReadToTheEnd() throws Exception {
        // A hand-written HTTP server, so the exact response framing after the Digest retry is
        // under the test's control.
        try (ServerSocket service = new ServerSocket(0, 4, java.net.InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        try (Socket client = service.accept()) {
                            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream()));
                            boolean authorized = false;
                            // Reads header lines up to the blank line and notes whether a Digest
                            // Authorization header came.
                            for (String line; !(line = in.readLine()).isEmpty();) {
                                authorized |= line.startsWith("Authorization: Digest");
                            }
                            OutputStream out = client.getOutputStream();
                            if (!authorized) {
                                out.write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"t\", nonce=\"n\"\r\nContent-Length: 6\r\n\r\ndenied".getBytes());
                                // continue leaves the try block, which closes this connection
                                // after the 401, so the retry arrives on a new one.
                                continue;
                            }
                            // No Content-Length and Connection: close, with the body split by a
                            // 300 ms pause, so the client must read to EOF to get both parts.
                            out.write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nfirst ".getBytes());
                            out.flush();
                            Thread.sleep(300);
                            out.write("second".getBytes());
                        }
                    }
                } catch (Exception closed) {
                }
            }).start();
            for (String type : new String[] { "TCP_PROXY", "TCP_CLIENT" }) {
                // Both connection types must return the joined body "first second", not just the
                // part that arrived first.
                assertEquals("200 first second", body(httpCommand("GET", type, "http://user:pw@127.0.0.1:" + service.getLocalPort() + "/", "")), type);
            }
        }
    }

    @Test
    void directConnectionsThatFailOrEndEarlyLeaveTheClientWorking() throws Exception {
        TCPClient client = TestNode.bean(TCPClient.class);
        // A connect that cannot be made is expected to return 0 instead of a connection id.
        assertEquals(0, client.connect(MAC, "255.255.255.255", 80, null));
        // disconnected before the network thread has registered it
        assertEquals(GDErrorCode.NoError, client.disconnect(client.connect(MAC, "127.0.0.1", web.getAddress().getPort(), new HTTPClient(client, null))));
        // After both edge cases, a direct HTTP request must still work through the same client.
        assertEquals("200 GET /plain?q=2  null", body(httpCommand("GET", "TCP_CLIENT", url("/plain?q=2"), "")));
    }

    @Test
    void restProxyRequestIsAnsweredThroughTheAppServer() throws Exception {
        device.sendRestProxyRequest(42, "/api/state");
        // Past the event's first 20 characters, the text must hold request id 42 and the app
        // server's JSON reply with the path and device MAC.
        assertEquals("42 {\"path\":\"/api/state\",\"mac\":\"" + MAC + "\"}", device.awaitEvent("REST_PROXY_RESPONSE", 10000).substring(20));
        assertEquals("/api/state", awaitMessage("REST_PROXY_REQUEST", MAC).params().get("REST_PROXY_REQUEST"));

        // A response for id 999, which matches no pending request, must be refused.
        JsonObject unknown = json("POST", "/batch", "{\"batchId\":\"p\",\"messages\":[{\"messageId\":\"1\",\"type\":\"REST_PROXY_RESPONSE\",\"mac\":\"" + MAC
                + "\",\"params\":{\"REST_PROXY_ID\":\"999\",\"REST_PROXY_RESPONSE_BODY\":\"x\"}}]}");
        assertEquals("FAILURE", status(unknown));
    }

    @Test
    void proxySessionIdsAreVerified() throws Exception {
        device.sendVerifySessionId(TestNode.bean(HttpProxySessions.class).generate(), false, "ld1");
        assertEquals("VERIFY_SESSION SUCCESS 0.0.0.0:0", device.awaitEvent("VERIFY_SESSION", 5000));
        TestNode.appServer.addProxySession("app-known", "10.9.8.7", 8443);
        device.sendVerifySessionId("app-known", true, MAC);
        assertEquals("VERIFY_SESSION SUCCESS 10.9.8.7:8443", device.awaitEvent("VERIFY_SESSION", 5000));
        device.sendVerifySessionId("unknown", false, "ld1");
        assertEquals("VERIFY_SESSION FAILURE", device.awaitEvent("VERIFY_SESSION", 5000));
    }
}
