/*
 * Checks the node's listeners and one reload. The shared node's HTTPS connector serves the REST
 * API next to plain HTTP, and its log4j configuration is reloaded after the file changes.
 * WebServer, built over a temporary settings file, refuses to start when an SSL port is set but no
 * key store path is. A private UpdateServer answers UDP packets with whatever its receiver returns
 * and keeps serving after the receiver throws.
 */
package com.weldenor.gdserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belrabex.GDUpdate.UpdateServer;

/**
 * The HTTPS listener, the log settings reload and the UpdateServer receiver.
 */
class ListenersTest {

    @BeforeAll
    static void start() throws Exception {
        TestNode.start();
    }

    @Test
    void httpsListenerServesBesideHttp() throws Exception {
        // 18443 is the shared node's HTTPS port; a SUCCESS status in the body shows the request
        // reached the REST layer.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:18443/rest/version").openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"status\":\"SUCCESS\""));
        }
    }

    @Test
    void missingKeystoreSettingStopsTheStart() throws Exception {
        Path settings = Files.createTempFile("https", ".properties");
        // The settings give an SSL port and both passwords but no key store path line.
        Files.writeString(settings, "WebServer.sslListenPort=18444\nWebServer.keyStorePassword=x\nWebServer.keyManagerPassword=x\n");
        // The settings property is saved and restored so that later Settings instances read the
        // usual file.
        String previous = System.getProperty("com.weldenor.gdserver.settings");
        System.setProperty("com.weldenor.gdserver.settings", settings.toString());
        try {
            WebServer webServer = new WebServer(new Settings());
            // The exact message shows start fails on the missing key store path rather than on
            // anything else.
            assertEquals("keyStorePath is null", assertThrows(IllegalArgumentException.class, webServer::start).getMessage());
        } finally {
            System.setProperty("com.weldenor.gdserver.settings", previous);
        }
    }

    @Test
    void changedLogLevelIsReloaded() throws Exception {
        // The path of the live log4j file comes from a system property, so this edits the file the
        // running node watches.
        Path config = Paths.get(System.getProperty("resourceReloader.log4j.config"));
        Files.writeString(config, Files.readString(config) + "log4j.logger.reload.check=DEBUG\n");
        // The modification time is moved 2 s ahead so the edit counts as newer than the last load,
        // even within the same timestamp tick.
        config.toFile().setLastModified(System.currentTimeMillis() + 2000);
        // The level is polled every 100 ms, up to 50 times (about 5 s).
        for (int i = 0; i < 50 && Logger.getLogger("reload.check").getLevel() != Level.DEBUG; i++) {
            Thread.sleep(100);
        }
        assertEquals(Level.DEBUG, Logger.getLogger("reload.check").getLevel());
    }

    @Test
    void updateServerAnswersWithItsReceiversReply() throws Exception {
        UpdateServer server = new UpdateServer("127.0.0.1", 18099, (ip, data) -> {
            // The buffer arrives with its position after the data, so flip is needed before
            // decoding.
            data.flip();
            String text = StandardCharsets.US_ASCII.decode(data).toString();
            if (text.equals("fail")) {
                throw new IllegalStateException("receiver failed");
            }
            return ByteBuffer.wrap(text.toUpperCase().getBytes(StandardCharsets.US_ASCII));
        });
        try (DatagramSocket client = new DatagramSocket()) {
            client.setSoTimeout(5000);
            // a packet the receiver fails on leaves the next one answered
            client.send(new DatagramPacket("fail".getBytes(), 4, InetAddress.getLoopbackAddress(), 18099));
            client.send(new DatagramPacket("ping".getBytes(), 4, InetAddress.getLoopbackAddress(), 18099));
            // 16 bytes are enough for the four-byte reply.
            DatagramPacket reply = new DatagramPacket(new byte[16], 16);
            client.receive(reply);
            assertEquals("PING", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII));
        } finally {
            server.beanDestroyed();
        }
        // Port 0 with no receiver checks that a server can be built and destroyed without any
        // packet.
        new UpdateServer("127.0.0.1", 0, null).beanDestroyed();
    }
}
