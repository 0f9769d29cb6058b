package com.weldenor.gdserver;

import static com.weldenor.gdserver.TestNode.device;
import static com.weldenor.gdserver.TestNode.get;
import static com.weldenor.gdserver.TestNode.json;
import static com.weldenor.gdserver.TestNode.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.weldenor.gdserver.util.MailGate;

import belrabex.BlockPeriodCache;
import standin.GatewayDeviceStandIn;

/**
 * Duplicate HA-ID blocking (first block period 0.1 min) and its mail notices, received by an SMTP
 * server on port 25 of this machine, where MailGate sends.
 */
class BlockadeTest {

    private static GreenMail smtp;

    @BeforeAll
    static void start() throws Exception {
        // Binding and releasing the port first turns an unusable port into a skipped class instead
        // of a GreenMail start failure.
        try (ServerSocket probe = new ServerSocket(25)) {
            probe.getLocalPort();
        } catch (Exception e) {
            assumeTrue(false, "port 25 cannot be bound here: " + e.getMessage());
        }
        smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // The node starts after the SMTP server, so mails sent from the first test onward already
        // have somewhere to go.
        TestNode.start();
    }

    @AfterAll
    static void stop() {
        if (smtp != null) {
            smtp.stop();
        }
    }

    /**
     * Uses the default local bind address, so two devices made here with the same HA-ID count as
     * the same address.
     */
    private static GatewayDeviceStandIn haDevice(String haId, String serial) throws Exception {
        return device("00:00:00:00:00:00", options -> {
            options.haId = haId;
            options.serial = serial;
        });
    }

    /** A second device with the HA-ID, from another local address, which the node refuses. */
    private static GatewayDeviceStandIn duplicate(String haId, String serial) throws Exception {
        // Built by hand instead of through device() so it can bind to a second loopback address,
        // which is what makes the HA-ID a duplicate.
        GatewayDeviceStandIn.Options options = new GatewayDeviceStandIn.Options();
        options.mac = "00:00:00:00:00:00";
        options.haId = haId;
        options.serial = serial;
        options.bind = "127.0.0.2";
        GatewayDeviceStandIn device = new GatewayDeviceStandIn(options);
        device.connect();
        // Polls up to 50 × 100 ms = 5 s for the block to show up, then returns the device either
        // way and leaves the check to the caller.
        for (int i = 0; i < 50 && blocked(haId) == null; i++) {
            Thread.sleep(100);
        }
        return device;
    }

    /**
     * The blocked list carries the HA-ID in its "mac" field; null means the HA-ID is not blocked.
     */
    private static JsonObject blocked(String haId) throws Exception {
        for (JsonElement device : get("/blockedDevices").getAsJsonArray("devices")) {
            if (device.getAsJsonObject().get("mac").getAsString().equals(haId)) {
                return device.getAsJsonObject();
            }
        }
        return null;
    }

    /** Waits for the mail whose subject starts with the text and returns its body. */
    private static String mail(String subject) throws Exception {
        // Rescans every received message each round for up to 100 × 100 ms = 10 s; the first
        // message whose subject matches wins, including ones received earlier.
        for (int i = 0; i < 100; i++) {
            for (MimeMessage message : smtp.getReceivedMessages()) {
                if (message.getSubject().startsWith(subject)) {
                    return GreenMailUtil.getBody(message);
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so the null return is never reached.
        fail("no mail " + subject);
        return null;
    }

    @Test
    void duplicateHaIdIsBlockedUntilForcedUnblock() throws Exception {
        GatewayDeviceStandIn first = haDevice("HA-66-1", "SN-A");
        GatewayDeviceStandIn second = duplicate("HA-66-1", "SN-B");
        JsonObject blockade = blocked("HA-66-1");
        assertNotNull(blockade, "HA-ID blocked");
        // A first refusal gives block count 1, and the entry must also carry when the block began
        // and how long it lasts.
        assertEquals(1, blockade.get("blockCount").getAsInt());
        assertTrue(blockade.has("blockDate") && blockade.has("blockPeriod"));
        assertEquals("http://127.0.0.1:18080", blockade.get("serverUrl").getAsString());
        // The HA-ID addresses the device in the path; while it is blocked, the node reports it as
        // not connected.
        assertEquals("CLUSTER_NOT_CONNECTED", status(get("/device/HA-66-1")));
        String notice = mail("BLOCKED: Duplicated HA-ID detected: HA-66-1");
        // The notice must name both serials and both local addresses, those of the first device
        // and of the refused one.
        assertTrue(notice.contains("SN-A") && notice.contains("127.0.0.1") && notice.contains("SN-B") && notice.contains("127.0.0.2"), notice);

        assertEquals("SUCCESS", status(json("POST", "/device/HA-66-1/unblock", null)));
        assertTrue(mail("UNBLOCKED: Duplicated HA-ID detected: HA-66-1").contains("forced unblock"));
        // A second forced unblock of an HA-ID that is already free answers with the UNBLOCKED
        // error code instead of SUCCESS.
        assertEquals("UNBLOCKED", json("POST", "/device/HA-66-1/unblock", null).get("errorCode").getAsString());
        first.disconnect();
        second.disconnect();
    }

    @Test
    void keepaliveAfterTheBlockPeriodLiftsTheBlock() throws Exception {
        GatewayDeviceStandIn first = haDevice("HA-66-2", "SN-C");
        GatewayDeviceStandIn second = duplicate("HA-66-2", "SN-D");
        assertNotNull(blocked("HA-66-2"));
        // No unblock is sent here; the 10 s mail wait covers the 0.1 min (6 s) first block period,
        // after which the keep-alive lifts the block.
        assertTrue(mail("UNBLOCKED: Duplicated HA-ID detected: HA-66-2").contains("keep-alive mechanism"));
        assertNotNull(first.awaitEvent("DISCONNECTED", 5000));
        // Checked only after the disconnect event, by which time the block entry must be gone.
        assertEquals(null, blocked("HA-66-2"));
        second.disconnect();
    }

    @Test
    void newHaIdReleasesTheBlockedSerial() throws Exception {
        GatewayDeviceStandIn first = haDevice("HA-66-3", "SN-E");
        // The refused device disconnects at once, yet the block stays until something else
        // releases it.
        duplicate("HA-66-3", "SN-F").disconnect();
        assertNotNull(blocked("HA-66-3"));
        // The refused serial returns from the same second address under a new HA-ID, which must
        // release the old block.
        GatewayDeviceStandIn moved = device("00:00:00:00:00:00", options -> {
            options.haId = "HA-66-4";
            options.serial = "SN-F";
            options.bind = "127.0.0.2";
        });
        String notice = mail("UNBLOCKED: Duplicated HA-ID detected: HA-66-3");
        assertTrue(notice.contains("New HA-ID: HA-66-4") && notice.contains("SN: SN-F"), notice);
        first.disconnect();
        moved.disconnect();
    }

    @Test
    void swappedDeviceAtTheSameAddressIsLetIn() throws Exception {
        GatewayDeviceStandIn first = haDevice("HA-66-5", "SN-G");
        // Same address but a different serial: the node replaces the first device instead of
        // blocking, so the reported serial is the new one.
        GatewayDeviceStandIn swapped = haDevice("HA-66-5", "SN-H");
        assertEquals("SN-H", get("/device/HA-66-5").getAsJsonObject("device").get("serialNumber").getAsString());
        assertFalse(get("/blockedDevices").toString().contains("HA-66-5"));
        first.disconnect();
        swapped.disconnect();
    }

    @Test
    void mailServerDownIsReportedAsAFailedSend() throws Exception {
        MailGate.Message message = new MailGate.Message();
        message.setSubject("Mail server check");
        message.setText("check");
        message.addRecipient(javax.mail.Message.RecipientType.TO, "operators@commserver.example");
        // The SMTP server is stopped so the synchronous send has to fail and report false.
        smtp.stop();
        try {
            assertFalse(TestNode.bean(MailGate.class).sendSynchronously(message));
        } finally {
            // Restarted in finally so later tests still get their mails even when the assertion
            // fails.
            smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            smtp.start();
        }
        assertTrue(TestNode.bean(MailGate.class).sendSynchronously(message));
    }

    @Test
    void blockPeriodFollowsTheBlockCount() {
        BlockPeriodCache cache = new BlockPeriodCache();
        // A comma-separated list of periods in minutes, indexed by block count starting at 1.
        cache.setBlockPeriods("60, 1440, 0");
        assertEquals(60L, cache.getBlockPeriod(1, BlockPeriodCache.Unit.MINUTE));
        // Count 2 takes the second entry: 1440 minutes × 60,000 ms = 86,400,000 ms.
        assertEquals(86_400_000L, cache.getBlockPeriod(2, BlockPeriodCache.Unit.MILLISECOND));
        // Count 5 is past the three entries and gives 0, the value the last entry also holds.
        assertEquals(0L, cache.getBlockPeriod(5, BlockPeriodCache.Unit.MINUTE));
    }
}
