/*
 * Drives the shared test node from outside. Each test connects GatewayDeviceStandIn devices
 * through TestNode.device, then checks the result three ways: through the node's REST API (get,
 * json, text, status), through messages the app server side receives (awaitMessage), and through
 * events the device records (awaitEvent). Most tests give their devices MACs of their own, so
 * tests that share the node don't read each other's sessions. A few tests work lower down, with
 * raw bytes on the device port or a private ServerBackend bound to port 18097.
 */
package com.weldenor.gdserver;

import static com.weldenor.gdserver.TestNode.awaitMessage;
import static com.weldenor.gdserver.TestNode.device;
import static com.weldenor.gdserver.TestNode.get;
import static com.weldenor.gdserver.TestNode.json;
import static com.weldenor.gdserver.TestNode.status;
import static com.weldenor.gdserver.TestNode.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;

import com.google.gson.JsonObject;

import belrabex.GatewayDeviceConnection;
import belrabex.ServerBackend;
import belrabex.ServerBackendReceiverInterface;
import standin.AppServerStandIn;
import standin.GatewayDeviceStandIn;

/**
 * The device connection: handshakes, keepalive, drops, registration and the frames a device sends
 * on its own.
 */
class DeviceConnectionTest {

    @BeforeAll
    static void start() throws Exception {
        TestNode.start();
    }

    @Test
    void plainHandshakeConnectsTheDevice() throws Exception {
        // For a non-zero MAC the node reports the MAC itself as serialNumber and leaves
        // options.serial unused, unlike the zero-MAC test further down.
        GatewayDeviceStandIn device = device("00:22:00:00:00:01", options -> options.serial = "SN-22-1");
        JsonObject shown = get("/device/00:22:00:00:00:01").getAsJsonObject("device");
        assertEquals("127.0.0.1", shown.get("publicIpAddress").getAsString());
        assertEquals("192.168.1.10", shown.get("localIpAddress").getAsString());
        // Type 0 at version 3.13 is not forced to upgrade, while the upgrade test shows type 1 at
        // version 1.0 is.
        assertEquals(3, shown.get("versionMajor").getAsInt());
        assertEquals(13, shown.get("versionMinor").getAsInt());
        assertEquals(0, shown.get("deviceType").getAsInt());
        assertEquals("00:22:00:00:00:01", shown.get("serialNumber").getAsString());
        // The check is at least one rather than exactly one, because devices from other tests can
        // still be connected to the same node.
        assertTrue(get("/stats/connected").get("count").getAsInt() >= 1);
        // The URL is the shared node's own REST address, so the session names the node that holds
        // it.
        assertEquals("http://127.0.0.1:18080", get("/device/00:22:00:00:00:01/serverUrl").get("serverUrl").getAsString());
        AppServerStandIn.Message connected = awaitMessage("CONNECTED", "00:22:00:00:00:01");
        assertEquals("127.0.0.1", connected.params().get("PUBLIC_IP_ADDRESS"));
        // A MAC the node has never seen is told it is unregistered on its first connection;
        // compare the reconnect test, where the second connection is told true.
        assertNotNull(device.awaitEvent("REGISTRATION false", 5000));
        device.disconnect();
    }

    @Test
    void encryptedAndTlsHandshakesConnect() throws Exception {
        // The ordinal gives each mode its own MAC; an ordinal above 7 would make the last octet
        // three characters long.
        for (GatewayDeviceStandIn.Mode mode : new GatewayDeviceStandIn.Mode[] { GatewayDeviceStandIn.Mode.ENCRYPTED, GatewayDeviceStandIn.Mode.TLS }) {
            String mac = "00:22:00:00:00:0" + (mode.ordinal() + 2);
            GatewayDeviceStandIn device = device(mac, options -> options.mode = mode);
            JsonObject shown = get("/device/" + mac).getAsJsonObject("device");
            // ENCRYPTED and TLS both show up as an encrypted control connection.
            assertTrue(shown.get("encryptedControlConnection").getAsBoolean());
            assertEquals("127.0.0.1", shown.get("publicIpAddress").getAsString());
            assertNotNull(device.awaitEvent("REGISTRATION false", 5000), "encrypted frames after the handshake");
            device.disconnect();
        }
    }

    @Test
    void zeroMacHelloIsKeyedByHaId() throws Exception {
        // With a MAC of all zeros, the record is stored under the haId instead, and it reports the
        // configured serial.
        GatewayDeviceStandIn device = device("00:00:00:00:00:00", options -> {
            options.haId = "HA-22-4";
            options.serial = "SN-22-4";
        });
        assertEquals("SN-22-4", get("/device/HA-22-4").getAsJsonObject("device").get("serialNumber").getAsString());
        device.disconnect();
    }

    @Test
    void keepaliveIsAnsweredAndSilentOrClosedDevicesAreDropped() throws Exception {
        GatewayDeviceStandIn silent = device("00:22:00:00:00:05");
        GatewayDeviceStandIn closing = device("00:22:00:00:00:06");
        // Both devices are registered before the keepalive wait, so the drop reasons below are
        // checked on registered devices.
        json("PUT", "/device/00:22:00:00:00:05/registered?registered=true", null);
        json("PUT", "/device/00:22:00:00:00:06/registered?registered=true", null);
        // The pause leaves time for at least one keepalive round trip before the count is read.
        Thread.sleep(1500);
        assertTrue(silent.getKeepaliveResponses() > 0);

        // silent stops keepalives but keeps its socket open, so the node can only notice it by
        // timeout; closing shuts its socket, which the node reports as GDCLIENT_CLOSED.
        silent.stopKeepalive();
        closing.disconnect();
        assertEquals("GDCLIENT_CLOSED", awaitMessage("DISCONNECTED", "00:22:00:00:00:06").params().get("REASON"));
        assertEquals("TIMEOUT", awaitMessage("DISCONNECTED", "00:22:00:00:00:05").params().get("REASON"));
        // Once the timeout drops the session, the record reads CLUSTER_NOT_CONNECTED even though
        // silent's socket is still open.
        assertEquals("CLUSTER_NOT_CONNECTED", status(get("/device/00:22:00:00:00:05")));
        silent.disconnect();
    }

    @Test
    void registrationIsStoredAndToldToTheDevice() throws Exception {
        GatewayDeviceStandIn device = device("00:22:00:00:00:07");
        // Registration is set three ways in this test: one PUT with a query parameter, a PUT whose
        // batch body maps MAC to flag, and a REGISTERED message with a VALUE parameter in POST
        // /batch; each is read back as plain text.
        assertEquals("SUCCESS", status(json("PUT", "/device/00:22:00:00:00:07/registered?registered=true", null)));
        assertNotNull(device.awaitEvent("REGISTRATION true", 5000));
        assertEquals("true", text("GET", "/device/00:22:00:00:00:07/registered", null));

        json("PUT", "/registered", "{\"batch\":{\"00:22:00:00:00:07\":false}}");
        assertEquals("false", text("GET", "/device/00:22:00:00:00:07/registered", null));
        json("POST", "/batch", "{\"batchId\":\"r\",\"messages\":[{\"messageId\":\"1\",\"type\":\"REGISTERED\",\"mac\":\"00:22:00:00:00:07\",\"params\":{\"VALUE\":\"true\"}}]}");
        assertEquals("true", text("GET", "/device/00:22:00:00:00:07/registered", null));

        // An unknown MAC yields the DEVICE_NOT_CONNECTED error code instead of a stored flag.
        assertEquals("DEVICE_NOT_CONNECTED", json("PUT", "/device/00:22:00:00:00:99/registered?registered=false", null).get("errorCode").getAsString());
        device.disconnect();
    }

    @Test
    void reconnectWithUnknownRegistrationIsToldRegistered() throws Exception {
        GatewayDeviceStandIn first = device("00:22:00:00:00:0E");
        // The first connection stores a session whose registration was never set, and that device
        // is told false.
        assertNotNull(first.awaitEvent("REGISTRATION false", 5000));
        first.disconnect();
        GatewayDeviceStandIn again = device("00:22:00:00:00:0E");
        // The same MAC connecting again over that stored session is told true.
        assertNotNull(again.awaitEvent("REGISTRATION true", 5000));
        again.disconnect();
    }

    /** A verify response from a socket that said no hello is ignored, and the listener goes on. */
    @Test
    void listenerSurvivesAFrameOutOfOrder() throws Exception {
        // 18090 is the node's device port; the eight bytes go out with no hello first, and the
        // sleep lets the node read them before the socket closes.
        try (Socket stray = new Socket("127.0.0.1", 18090)) {
            stray.getOutputStream().write(new byte[] { (byte) 0x97, 3, 0, 0, 0, 0, 0, 0 });
            Thread.sleep(500);
        }
        // A normal handshake on a new MAC afterwards shows the listener still accepts devices.
        device("00:22:00:00:00:0F").disconnect();
    }

    @Test
    void oldConnectionOfAReconnectedDeviceDropsAlone() throws Exception {
        GatewayDeviceStandIn old = device("00:22:00:00:00:10");
        // A second connection with the same MAC replaces the first as the device's live
        // connection.
        GatewayDeviceStandIn again = device("00:22:00:00:00:10");
        // Closing the replaced socket must not remove the session of the newer one; the sleep
        // gives the node time to handle the close.
        old.disconnect();
        Thread.sleep(500);
        assertEquals("SUCCESS", status(get("/device/00:22:00:00:00:10")));
        // The disconnect request reaches the newer connection, which sees DISCONNECTED.
        assertEquals("SUCCESS", status(json("POST", "/device/00:22:00:00:00:10/disconnect", null)));
        assertNotNull(again.awaitEvent("DISCONNECTED", 5000));
    }

    @Test
    void unknownSessionIsDestroyedQuietly() throws Exception {
        // An id that no session holds; the test passes if destroySession returns without throwing.
        TestNode.bean(GatewayDeviceConnection.class).destroySession(0xFFFFFE);
    }

    /** A backend of its own on port 18097; ids gets the id of each socket that sends data. */
    private static ServerBackend backend(BlockingQueue<String> ids) {
        // Only receivedData records anything; disconnects and purges are ignored, since these
        // tests check only ordering and closing.
        return new ServerBackend(new ServerBackendReceiverInterface() {
            public void deviceDisconnected(String deviceId) {
            }

            public void receivedData(String ipAddress, String deviceId, ByteBuffer data) {
                ids.add(deviceId);
            }

            public void purgeDeadDevices() {
            }
        }, "127.0.0.1", 18097, 16, 900);
    }

    @Test
    void backendKeepsTheOrderOfSendsAndClosesAnIdleSocket() throws Exception {
        BlockingQueue<String> ids = new LinkedBlockingQueue<>();
        ServerBackend backend = backend(ids);
        Socket client = null;
        // The backend binds in the background, so connecting is retried up to 51 times, 100 ms
        // apart (about 5 s), and the last ConnectException is rethrown.
        for (int i = 0; client == null; i++) {
            try {
                client = new Socket("127.0.0.1", 18097);
            } catch (ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        try (Socket socket = client) {
            // A 5 s read timeout makes a stalled send fail the test instead of hanging it.
            socket.setSoTimeout(5000);
            // One byte makes receivedData fire and yields this socket's id, which send and close
            // below need.
            socket.getOutputStream().write(1);
            String id = ids.poll(5, TimeUnit.SECONDS);
            // 100 chunks of 100000 bytes give 10,000,000 bytes in all, each chunk filled with its
            // own index.
            int chunks = 100;
            int size = 100000;
            // Sending runs on its own thread while this thread reads, so the test doesn't depend
            // on how much backend.send can hold before the client drains the socket.
            Thread sender = new Thread(() -> {
                for (int i = 0; i < chunks; i++) {
                    byte[] chunk = new byte[size];
                    Arrays.fill(chunk, (byte) i);
                    backend.send(id, chunk);
                }
            });
            sender.start();
            byte[] received = socket.getInputStream().readNBytes(chunks * size);
            // Each byte must carry the index of its chunk: byte 250000 lies in chunk 250000 /
            // 100000 = 2, so it must be 2; reordered or interleaved chunks fail here.
            for (int i = 0; i < received.length; i++) {
                assertEquals((byte) (i / size), received[i], "byte " + i);
            }
            sender.join();

            // Closing by id must end the stream, so the next read returns -1.
            backend.close(id);
            assertEquals(-1, socket.getInputStream().read());
        } finally {
            // Destroying the backend in finally releases port 18097 for the other backend test.
            backend.beanDestroyed();
        }
    }

    @Test
    void backendRetriesABusyPortAfterAPause() throws Exception {
        AtomicInteger failures = new AtomicInteger();
        // Counts every event that ServerBackend's logger emits, at any level.
        AppenderSkeleton counter = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                failures.incrementAndGet();
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getLogger(ServerBackend.class).addAppender(counter);
        // Holding 18097 on loopback keeps the backend from binding.
        try (ServerSocket busy = new ServerSocket(18097, 1, InetAddress.getByName("127.0.0.1"))) {
            ServerBackend backend = backend(new LinkedBlockingQueue<>());
            Thread.sleep(1500);
            backend.beanDestroyed();
            // In 1.5 s at most three events may appear; a backend that retried the bind with no
            // pause would log far more.
            assertTrue(failures.get() <= 3, failures.get() + " failed binds in 1.5 s");
        } finally {
            // The appender is removed in finally so later tests' logging isn't counted.
            Logger.getLogger(ServerBackend.class).removeAppender(counter);
        }
    }

    @Test
    void deviceIsDisconnectedOnRequest() throws Exception {
        GatewayDeviceStandIn device = device("00:22:00:00:00:08");
        assertEquals("SUCCESS", status(json("POST", "/device/00:22:00:00:00:08/disconnect", null)));
        assertNotNull(device.awaitEvent("DISCONNECTED", 5000));
        // A second disconnect for the same MAC is refused with NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", json("POST", "/device/00:22:00:00:00:08/disconnect", null).get("errorCode").getAsString());
    }

    @Test
    void upgradeIsForcedOnRequestAndForOldFirmware() throws Exception {
        GatewayDeviceStandIn device = device("00:22:00:00:00:09");
        // A forced upgrade first sends FORCE_UPGRADE, then the node drops the device.
        assertEquals("SUCCESS", status(get("/device/00:22:00:00:00:09/forceUpgrade")));
        assertNotNull(device.awaitEvent("FORCE_UPGRADE", 5000));
        assertNotNull(device.awaitEvent("DISCONNECTED", 5000));

        // Device type 1 at version 1.0 is sent FORCE_UPGRADE on connecting, with no REST request.
        GatewayDeviceStandIn old = device("00:22:00:00:00:0A", options -> {
            options.deviceType = 1;
            options.versionMajor = 1;
            options.versionMinor = 0;
        });
        assertNotNull(old.awaitEvent("FORCE_UPGRADE", 5000));
    }

    @Test
    void logsReachTheAppServer() throws Exception {
        GatewayDeviceStandIn device = device("00:22:00:00:00:0B");
        device.sendLogs("boot complete");
        // The log text reaches the app server as the VALUE parameter of a LOGS message.
        assertEquals("boot complete", awaitMessage("LOGS", "00:22:00:00:00:0B").params().get("VALUE"));
        device.disconnect();
    }

    @Test
    void keyRequestsAreAnsweredWithTheServerKey() throws Exception {
        GatewayDeviceStandIn device = device("00:22:00:00:00:0C");
        // All six requests are sent before any answer is awaited; 96, 98 and 102 must be answered
        // OK and 100, 108 and 110 refused.
        for (int tag : new int[] { 96, 98, 102, 100, 108, 110 }) {
            device.sendKeyRequest(tag, "challenge " + tag);
        }
        assertNotNull(device.awaitEvent("KEY 96 OK", 5000));
        assertNotNull(device.awaitEvent("KEY 98 OK", 5000));
        assertNotNull(device.awaitEvent("KEY 102 OK", 5000));
        for (int tag : new int[] { 100, 108, 110 }) {
            assertNotNull(device.awaitEvent("KEY " + tag + " REFUSED", 5000), "an RSA key cannot serve " + tag);
        }
        device.disconnect();
    }

    @Test
    void deviceNameResolvesToItsPublicThenLocalAddress() throws Exception {
        GatewayDeviceStandIn device = device("00:22:00:00:00:0D");
        // PUBLIC makes the name resolve to the address the device connected from, loopback here;
        // getSection(1) is the answer section of the reply.
        json("POST", "/dns", "{\"name\":\"gw.example\",\"mac\":\"00:22:00:00:00:0D\",\"type\":\"PUBLIC\"}");
        assertEquals("127.0.0.1", ((ARecord) RestApiTest.dnsQuery("gw.example.").getSection(1).get(0)).getAddress().getHostAddress());
        // Posting the same name with LOCAL replaces the entry, so it now resolves to the device's
        // local address, 192.168.1.10.
        json("POST", "/dns", "{\"name\":\"gw.example\",\"mac\":\"00:22:00:00:00:0D\",\"type\":\"LOCAL\"}");
        assertEquals("192.168.1.10", ((ARecord) RestApiTest.dnsQuery("gw.example.").getSection(1).get(0)).getAddress().getHostAddress());
        device.disconnect();
    }
}
