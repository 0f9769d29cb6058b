// Stand-in for the application server that CommServer reports to: it receives the event batches
// (POST /internal/gd/batch), answers REST proxy requests by posting back to the node's
// /rest/batch, and verifies HTTP proxy sessions (GET /internal/gd/ld/verifyproxy).
// Run: java -cp 'target/lib/*' stubs/standin/AppServerStandIn.java --port 18070
//          [--node-url http://127.0.0.1:18080] [--proxy-session <sessionId>=<ip>:<port> ...]
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Minimal application server stand-in for CommServer: records the batch messages it receives,
 * answers REST proxy requests asynchronously and verifies proxy sessions it was given.
 */
public class AppServerStandIn {

    /** One message of a received batch. */
    public record Message(String type, String mac, Map<String, String> params) {
    }

    /** Address and port a known proxy session resolves to. */
    private record ProxyTarget(String address, int port) {
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final int requestedPort;
    private final String nodeUrl;
    private final Map<String, ProxyTarget> proxySessions = new ConcurrentHashMap<>();
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final AtomicLong nextBatchId = new AtomicLong(1);
    private volatile PrintStream out;
    private HttpServer server;
    private ExecutorService requestExecutor;
    private ExecutorService proxyExecutor;

    /**
     * @param port    port to listen on (all interfaces); 0 picks a free one
     * @param nodeUrl base URL of the CommServer node, e.g. http://127.0.0.1:18080
     */
    public AppServerStandIn(int port, String nodeUrl) {
        this.requestedPort = port;
        this.nodeUrl = nodeUrl.endsWith("/") ? nodeUrl.substring(0, nodeUrl.length() - 1) : nodeUrl;
    }

    /** Makes verifyproxy answer SUCCESS with this address and port for the session id. */
    public void addProxySession(String sessionId, String address, int port) {
        proxySessions.put(sessionId, new ProxyTarget(address, port));
    }

    /** Prints every recorded event as one line on the given stream (null: print nothing). */
    public void setOut(PrintStream out) {
        this.out = out;
    }

    /** Starts listening; returns once the server accepts connections. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        requestExecutor = Executors.newCachedThreadPool();
        proxyExecutor = Executors.newSingleThreadExecutor();
        server.setExecutor(requestExecutor);
        server.createContext("/internal/gd/batch", this::handleBatch);
        server.createContext("/internal/gd/ld/verifyproxy", this::handleVerifyProxy);
        server.createContext("/messages", this::handleMessages);
        server.start();
    }

    /** Stops the server and the thread sending REST proxy answers. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            requestExecutor.shutdownNow();
            proxyExecutor.shutdownNow();
            server = null;
        }
    }

    /** The port actually bound (useful when started with port 0). */
    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** All batch messages received so far, in arrival order. */
    public List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    /** Prints an event as one line (line breaks replaced by spaces) if enabled. */
    private void record(String event) {
        String line = event.replaceAll("[\r\n]+", " ");
        PrintStream printer = out;
        if (printer != null) {
            printer.println(line);
        }
    }

    private void handleBatch(HttpExchange exchange) throws IOException {
        if (!isRequest(exchange, "POST", "/internal/gd/batch")) {
            return;
        }
        List<Message> received = new ArrayList<>();
        try {
            JsonObject batch = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
            JsonArray array = batch.has("messages") ? batch.getAsJsonArray("messages") : new JsonArray();
            for (JsonElement element : array) {
                received.add(toMessage(element.getAsJsonObject()));
            }
        } catch (RuntimeException e) {
            record("BAD_BATCH " + e.getMessage());
            sendJson(exchange, 400, "{\"status\":\"FAILURE\"}");
            return;
        }
        for (Message message : received) {
            messages.add(message);
            record("MESSAGE " + message.type() + " " + message.mac() + " " + GSON.toJson(message.params()));
        }
        sendJson(exchange, 200, "{\"status\":\"SUCCESS\"}");
        for (Message message : received) {
            if ("REST_PROXY_REQUEST".equals(message.type())) {
                proxyExecutor.execute(() -> answerRestProxyRequest(message));
            }
        }
    }

    private static Message toMessage(JsonObject json) {
        Map<String, String> params = new LinkedHashMap<>();
        JsonObject jsonParams = json.has("params") && json.get("params").isJsonObject()
                ? json.getAsJsonObject("params") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : jsonParams.entrySet()) {
            JsonElement value = entry.getValue();
            params.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return new Message(stringOrNull(json, "type"), stringOrNull(json, "mac"), params);
    }

    private static String stringOrNull(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Posts a REST_PROXY_RESPONSE for the request to the node's /rest/batch and records the
     * node's answer. The response body is a small JSON text naming the requested path and mac.
     */
    private void answerRestProxyRequest(Message request) {
        String proxyId = request.params().get("REST_PROXY_ID");
        JsonObject body = new JsonObject();
        body.addProperty("path", request.params().get("REST_PROXY_REQUEST"));
        body.addProperty("mac", request.mac());

        String id = Long.toString(nextBatchId.getAndIncrement());
        JsonObject params = new JsonObject();
        params.addProperty("REST_PROXY_ID", proxyId);
        params.addProperty("REST_PROXY_RESPONSE_BODY", GSON.toJson(body));
        JsonObject message = new JsonObject();
        message.addProperty("messageId", id);
        message.addProperty("type", "REST_PROXY_RESPONSE");
        message.addProperty("mac", request.mac());
        message.add("params", params);
        JsonArray array = new JsonArray();
        array.add(message);
        JsonObject batch = new JsonObject();
        batch.addProperty("batchId", id);
        batch.add("messages", array);

        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(nodeUrl + "/rest/batch").toURL()
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(GSON.toJson(batch).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
            answer = code == 200 ? text : "HTTP " + code + " " + text;
            connection.disconnect();
        } catch (IOException | RuntimeException e) {
            answer = "ERROR " + e;
        }
        record("REST_PROXY_RESPONSE_SENT " + proxyId + " -> " + answer);
    }

    private void handleVerifyProxy(HttpExchange exchange) throws IOException {
        if (!isRequest(exchange, "GET", "/internal/gd/ld/verifyproxy")) {
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String sessionId = sessionIdFromCookies(exchange.getRequestHeaders().get("Cookie"));
        ProxyTarget target = sessionId == null ? null : proxySessions.get(sessionId);

        JsonObject answer = new JsonObject();
        if (target != null) {
            answer.addProperty("status", "SUCCESS");
            answer.addProperty("verificationStatus", "SUCCESS");
            answer.addProperty("address", target.address());
            answer.addProperty("port", target.port());
        } else {
            answer.addProperty("status", "FAILURE");
            answer.addProperty("verificationStatus", "FAILURE");
        }
        record("VERIFYPROXY " + query.get("deviceId") + " " + sessionId + " -> "
                + (target != null ? "SUCCESS" : "FAILURE"));
        sendJson(exchange, 200, GSON.toJson(answer));
    }

    private void handleMessages(HttpExchange exchange) throws IOException {
        if (isRequest(exchange, "GET", "/messages")) {
            sendJson(exchange, 200, GSON.toJson(getMessages()));
        }
    }

    /** Answers 404/405 and returns false unless the exchange has exactly this method and path. */
    private static boolean isRequest(HttpExchange exchange, String method, String path) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(path)) {
            sendJson(exchange, 404, "{\"status\":\"FAILURE\"}");
            return false;
        }
        if (!exchange.getRequestMethod().equalsIgnoreCase(method)) {
            sendJson(exchange, 405, "{\"status\":\"FAILURE\"}");
            return false;
        }
        return true;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream is = exchange.getRequestBody()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Returns the JSESSIONID value from the Cookie headers, or null if there is none. */
    private static String sessionIdFromCookies(List<String> cookieHeaders) {
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String cookie : header.split(";")) {
                    String trimmed = cookie.trim();
                    if (trimmed.startsWith("JSESSIONID=")) {
                        return trimmed.substring("JSESSIONID=".length());
                    }
                }
            }
        }
        return null;
    }

    /** Parses {@code --name value} pairs; repeated names collect all their values. */
    private static Map<String, List<String>> parseOptions(String[] args, List<String> known) {
        Map<String, List<String>> options = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            String name = args[i].startsWith("--") ? args[i].substring(2) : null;
            if (name == null || !known.contains(name) || i + 1 >= args.length) {
                throw new IllegalArgumentException("bad option: " + args[i]
                        + " (options: --port N, --node-url URL, --proxy-session ID=IP:PORT)");
            }
            options.computeIfAbsent(name, k -> new ArrayList<>()).add(args[i + 1]);
        }
        return options;
    }

    /** Starts the stand-in from command line options and prints its events until killed. */
    public static void main(String[] args) throws Exception {
        Map<String, List<String>> options = parseOptions(args, List.of("port", "node-url", "proxy-session"));
        int port = Integer.parseInt(options.getOrDefault("port", List.of("18070")).get(0));
        String nodeUrl = options.getOrDefault("node-url", List.of("http://127.0.0.1:18080")).get(0);
        AppServerStandIn standIn = new AppServerStandIn(port, nodeUrl);
        for (String session : options.getOrDefault("proxy-session", List.of())) {
            int eq = session.indexOf('=');
            int colon = session.lastIndexOf(':');
            if (eq <= 0 || colon < eq) {
                throw new IllegalArgumentException("bad --proxy-session (want ID=IP:PORT): " + session);
            }
            standIn.addProxySession(session.substring(0, eq), session.substring(eq + 1, colon),
                    Integer.parseInt(session.substring(colon + 1)));
        }
        standIn.setOut(System.out);
        standIn.start();
        System.out.println("AppServerStandIn listening on port " + standIn.getPort() + ", node URL " + nodeUrl);
        Thread.currentThread().join();
    }
}
