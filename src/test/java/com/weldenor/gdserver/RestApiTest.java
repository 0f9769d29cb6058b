/*
 * Exercises the shared node's REST API for jobs that need no device: version, DNS entries, shared
 * cache views, status counters and batch messages. dnsQuery asks the node's DNS listener directly
 * and is reused by DeviceConnectionTest. Lifecycle tests launch java from java.home with this test
 * classpath. One starts GDServer in a temporary working directory on other ports and stops it by
 * SIGTERM. One runs HungClose to show that a close which never ends exits with status 1. A third
 * starts AppServerConnector in a child context and checks that its worker stops when that context
 * closes.
 */
package com.weldenor.gdserver;

import static com.weldenor.gdserver.TestNode.get;
import static com.weldenor.gdserver.TestNode.json;
import static com.weldenor.gdserver.TestNode.status;
import static com.weldenor.gdserver.TestNode.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import com.google.gson.JsonObject;
import com.weldenor.gdserver.connector.AppServerConnector;

import standin.AppServerStandIn;

/**
 * The REST jobs that need no device, and the start and stop of a node.
 */
class RestApiTest {

    @BeforeAll
    static void start() throws Exception {
        TestNode.start();
    }

    @Test
    void versionAnswers() throws Exception {
        JsonObject version = get("/version");
        assertEquals("SUCCESS", status(version));
        assertTrue(version.has("serverTime") && version.has("timeZone"));
    }

    @Test
    void domainNameIsAddedReadAndRemoved() throws Exception {
        // The name is posted in mixed case and read back in lower case.
        assertEquals("SUCCESS", status(json("POST", "/dns", "{\"name\":\"Home.Example\",\"mac\":\"00:11:22:33:44:55\",\"type\":\"PUBLIC\"}")));
        JsonObject entry = get("/dns/home.example").getAsJsonObject("domainName");
        assertEquals("00:11:22:33:44:55", entry.get("mac").getAsString());
        assertEquals("PUBLIC", entry.get("type").getAsString());
        // lastActivationDate is written as date, time and milliseconds, for example in the form
        // 2000-01-01 12:00:00.000.
        assertTrue(entry.get("lastActivationDate").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertEquals("SUCCESS", status(json("DELETE", "/dns/home.example", null)));
        // A deleted name reads back as a JSON null domainName, not as an error.
        assertTrue(get("/dns/home.example").get("domainName").isJsonNull());

        // A body with no name is refused with NO_NAME.
        JsonObject noName = json("POST", "/dns", "{\"mac\":\"00:11:22:33:44:55\",\"type\":\"PUBLIC\"}");
        assertEquals("NO_NAME", noName.get("errorCode").getAsString());
    }

    @Test
    void dnsQueryForNameWithoutEntryIsNxdomain() throws Exception {
        Message answer = dnsQuery("nothing.example.");
        assertEquals(Rcode.NXDOMAIN, answer.getRcode());
    }

    /**
     * Builds an A query in class IN for an absolute name (hence the trailing dot) and sends it to
     * the node's DNS port 18053; callers check the rcode or answer section.
     */
    static Message dnsQuery(String name) throws Exception {
        SimpleResolver resolver = new SimpleResolver("127.0.0.1");
        resolver.setPort(18053);
        return resolver.send(Message.newQuery(Record.newRecord(Name.fromString(name), Type.A, DClass.IN)));
    }

    @Test
    void sharedCacheIsDescribedCountedAndListed() throws Exception {
        // Adding an entry first means the dns cache is sure to hold at least one key.
        json("POST", "/dns", "{\"name\":\"cache.example\",\"mac\":\"00:11:22:33:44:56\",\"type\":\"LOCAL\"}");
        JsonObject info = get("/sharedcache/info");
        assertTrue(info.getAsJsonObject("info").get("cacheNames").toString().contains("dns"));
        // The count is taken after the add, so the delete must lower it by exactly one.
        int count = get("/sharedcache/dns/count").get("count").getAsInt();
        assertTrue(get("/sharedcache/dns/keys").get("keys").toString().contains("cache.example"));
        json("DELETE", "/dns/cache.example", null);
        assertEquals(count - 1, get("/sharedcache/dns/count").get("count").getAsInt());
        // An unknown cache name is refused with CACHE_NOT_FOUND for both count and keys.
        assertEquals("CACHE_NOT_FOUND", get("/sharedcache/nosuchcache/count").get("errorCode").getAsString());
        assertEquals("CACHE_NOT_FOUND", get("/sharedcache/nosuchcache/keys").get("errorCode").getAsString());
    }

    @Test
    void statusEndpointsAnswer() throws Exception {
        assertEquals("SUCCESS", status(get("/stats/connected")));
        assertEquals("SUCCESS", status(get("/blockedDevices")));
        assertTrue(text("GET", "/worker/messages/count", null).matches("\\d+"));
        // heapstats is three decimal numbers joined by slashes.
        assertTrue(text("GET", "/sys/heapstats", null).matches("\\d+/\\d+/\\d+"));
        assertEquals("ok", text("GET", "/sessions", null));
    }

    @Test
    void batchMessageFailsAlone() throws Exception {
        // Message 2 carries ADDRESS_TYPE NEITHER, which the node rejects.
        JsonObject response = json("POST", "/batch", "{\"batchId\":\"b1\",\"messages\":["
                + "{\"messageId\":\"1\",\"type\":\"DOMAIN_NAME\",\"mac\":\"00:11:22:33:44:57\",\"params\":{\"NAME\":\"batch.example\",\"ADDRESS_TYPE\":\"LOCAL\"}},"
                + "{\"messageId\":\"2\",\"type\":\"DOMAIN_NAME\",\"mac\":\"00:11:22:33:44:57\",\"params\":{\"NAME\":\"bad.example\",\"ADDRESS_TYPE\":\"NEITHER\"}}]}");
        // The batch as a whole still reports SUCCESS; failure shows only in that message's own
        // status.
        assertEquals("SUCCESS", status(response));
        assertEquals("SUCCESS", status(response.getAsJsonArray("messages").get(0).getAsJsonObject()));
        assertEquals("FAILURE", status(response.getAsJsonArray("messages").get(1).getAsJsonObject()));
        // Message 1 is stored even though message 2 in the same batch failed.
        assertEquals("LOCAL", get("/dns/batch.example").getAsJsonObject("domainName").get("type").getAsString());
    }

    @Test
    void httpClientFetchesOwnVersionOverTcpClient() throws Exception {
        assertTrue(text("GET", "/httpclienttest", null).contains("\"status\":\"SUCCESS\""));
    }

    @Test
    void deviceNeverSeenIsNotConnected() throws Exception {
        // A MAC with no connection and no stored session reads CLUSTER_NOT_CONNECTED.
        assertEquals("CLUSTER_NOT_CONNECTED", status(get("/device/00:11:22:33:44:58")));
    }

    /**
     * A second node, started from its own working directory as the README says, stops on SIGTERM.
     */
    @Test
    void nodeStartsFromMainAndStopsOnSigterm() throws Exception {
        Path work = Files.createTempDirectory("commserver-node");
        // The second node's HTTP port is 18180 so it doesn't clash with the shared node's 18080.
        Files.writeString(work.resolve("settings.properties"), "WebServer.listenPort=18180\n");
        Files.copy(Paths.get("src/main/resources/web.xml"), work.resolve("web.xml"));
        // The DNS port in the copied config moves from 18053 to 18153, which the shared node
        // already holds.
        Files.writeString(work.resolve("eagledns.xml"), Files.readString(Paths.get("src/main/resources/eagledns.xml")).replace("18053", "18153"));
        Path keys = Paths.get("src/main/resources/keys").toAbsolutePath();
        // Device port, REST URL and key paths are given as system properties; restUrl names this
        // node's own 18180 listener.
        Process node = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-DGDConnection.listenPort=18190", "-DGDConnection.restUrl=http://127.0.0.1:18180",
                "-DGDConnection.rsaKeyPath=" + keys.resolve("server-key.pem"), "-DGDConnection.rsaCertPath=" + keys.resolve("server-cert.pem"),
                "-DGDConnection.caCertPath=" + keys.resolve("ca-cert.pem"), "com.weldenor.gdserver.GDServer")
                .directory(work.toFile()).redirectErrorStream(true).redirectOutput(work.resolve("node.log").toFile()).start();
        try {
            String log = "";
            // The log is polled every 250 ms, up to 120 times (30 s), until the DNS line appears.
            for (int i = 0; i < 120 && !log.contains("DNS server listening"); i++) {
                Thread.sleep(250);
                log = Files.readString(work.resolve("node.log"));
            }
            assertTrue(log.contains("Listening http on 18180"), log);
            // On Unix, Process.destroy sends SIGTERM, the signal the test name refers to.
            node.destroy();
            assertTrue(node.waitFor(30, TimeUnit.SECONDS));
            // The node must have run its shutdown path through to its final log line, not just
            // died.
            assertTrue(Files.readString(work.resolve("node.log")).contains("Shutdown finished"));
        } finally {
            // Forcible destroy in finally leaves no node running if an assert fails; after a
            // normal exit it does nothing.
            node.destroyForcibly();
        }
    }

    /**
     * A context close that outlasts ShutdownHandlerComponent.shutdownTimeout ends the JVM with
     * status 1.
     */
    @Test
    void hungShutdownIsEndedAfterTheTimeout() throws Exception {
        // A 500 ms shutdown timeout makes the hung close run past it quickly.
        Process jvm = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-DShutdownHandlerComponent.shutdownTimeout=500",
                HungClose.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertTrue(jvm.waitFor(20, TimeUnit.SECONDS), "JVM still running");
            // Status 1, not the 0 passed to System.exit, shows the shutdown handling ended the
            // JVM.
            assertEquals(1, jvm.exitValue());
        } finally {
            jvm.destroyForcibly();
        }
    }

    /** A context whose close never ends; the JVM exits as soon as it is up. */
    static class HungClose {
        @PreDestroy
        void close() {
            // Interrupts are swallowed, so the close keeps hanging whatever its caller does to the
            // thread.
            while (true) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // keeps hanging
                }
            }
        }

        public static void main(String[] args) {
            new AnnotationConfigApplicationContext(ShutdownHandlerComponent.class, HungClose.class);
            // Exits at once with status 0, which starts JVM shutdown while close hangs.
            System.exit(0);
        }
    }

    @Test
    void appServerConnectorWorkerEndsWithItsContext() throws Exception {
        // Workers that exist beforehand, such as the shared node's connector worker with the same
        // name, are taken out below so only the new one is checked.
        Set<Thread> before = connectorWorkers();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The connector's context is a child of the shared node's context.
        context.setParent(TestNode.context());
        context.register(AppServerConnector.class);
        context.refresh();
        Set<Thread> started = connectorWorkers();
        started.removeAll(before);
        // Refreshing the child context must have started exactly one new worker.
        assertEquals(1, started.size());
        context.close();
        Thread worker = started.iterator().next();
        // The worker gets up to 5 s to end after the context closes.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    private static Set<Thread> connectorWorkers() {
        // Workers are matched by exact thread name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("Application Server connector thread")).collect(Collectors.toSet());
    }

    /** The self-signed option with an app server URL on the default port, 80, which needs root. */
    @Test
    void selfSignedOptionReachesAnAppServerWithoutAPort() throws Exception {
        AppServerStandIn onDefaultPort = new AppServerStandIn(80, "http://127.0.0.1:18080");
        try {
            onDefaultPort.start();
        } catch (IOException e) {
            // A failed assumption marks the test skipped rather than failed when port 80 cannot be
            // bound.
            assumeTrue(false, "port 80 cannot be bound here: " + e.getMessage());
        }
        try {
            AppServerConnector connector = new AppServerConnector();
            // The URL has no port, and one try means a wrong default port fails at once.
            connector.setServerUrl("http://127.0.0.1");
            connector.setAllowSelfSignedCertificates(true);
            connector.setTryCount(1);
            assertNotNull(connector.getRaw("/messages"));
        } finally {
            onDefaultPort.stop();
        }
    }
}
