/*
 * Tests UPnP port forwarding on the shared TestNode. Each test connects a GatewayDeviceStandIn
 * under its own MAC, shaped through options: refused mappings, services flags or a static port. It
 * then calls the node's setUpForwarding REST endpoint and reads the result from the UPNP_STATUS
 * message that the app server receives. Device events confirm which ports were mapped, refused or
 * checked. Unique MACs keep one test from matching another test's messages, since awaitMessage
 * searches everything recorded so far.
 */
package com.weldenor.gdserver;

import static com.weldenor.gdserver.TestNode.awaitMessage;
import static com.weldenor.gdserver.TestNode.device;
import static com.weldenor.gdserver.TestNode.get;
import static com.weldenor.gdserver.TestNode.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldenor.gdserver.rest.response.SetUpUpnpForwardingResponse;
import com.weldenor.gdserver.service.impl.SetUpForwardingException;
import com.weldenor.gdserver.service.impl.UpnpPortForwardingServiceImpl;

import belrabex.upnp.UPnPApp;
import standin.GatewayDeviceStandIn;

/**
 * UPnP port forwarding (pool 15800-15802, static port 15890): the device maps the port, the node
 * checks it over HTTPS and reports the state to the app server.
 */
class UpnpForwardingTest {

    /**
     * Runs once for the class; TestNode.start returns at once if another class already started the
     * node.
     */
    @BeforeAll
    static void start() throws Exception {
        TestNode.start();
    }

    /** Asks for forwarding and returns the final UPNP_STATUS the app server receives. */
    private static JsonObject forwarding(String mac, String query) throws Exception {
        // The REST answer only says "Checking"; the outcome arrives later. So the helper waits for
        // UPNP_STATUS and parses its VALUE parameter, which is itself JSON text.
        assertEquals("Checking", get("/device/" + mac + "/setUpForwarding" + query).get("state").getAsString());
        return JsonParser.parseString(awaitMessage("UPNP_STATUS", mac).params().get("VALUE")).getAsJsonObject();
    }

    /**
     * The failure states below expect upnpPort 0.
     */
    private static void assertState(String state, int port, JsonObject status) {
        assertEquals(state, status.get("state").getAsString());
        assertEquals(port, status.get("upnpPort").getAsInt());
    }

    @Test
    void firstPoolPortIsMappedAndVerified() throws Exception {
        GatewayDeviceStandIn device = device("00:44:00:00:00:01");
        // With default options, the first pool port 15800 is mapped and then checked; the device
        // events are awaited after the status has already arrived, so 1 s is enough.
        assertState("Works", 15800, forwarding("00:44:00:00:00:01", ""));
        assertNotNull(device.awaitEvent("UPNP_MAPPED 15800", 1000));
        assertNotNull(device.awaitEvent("VERIFY_REQUEST 15800", 1000));
        device.disconnect();
    }

    @Test
    void refusedPortsWalkThePoolToItsEnd() throws Exception {
        // One refusal moves the mapping from 15800 to 15801. With three refusals, 15800, 15801 and
        // 15802 are all refused, and since the pool ends at 15802 (set in TestNode) the result is
        // EndOfPool with port 0.
        GatewayDeviceStandIn walking = device("00:44:00:00:00:02", options -> options.upnpFailures = 1);
        assertState("Works", 15801, forwarding("00:44:00:00:00:02", ""));
        walking.disconnect();
        GatewayDeviceStandIn full = device("00:44:00:00:00:03", options -> options.upnpFailures = 3);
        assertState("EndOfPool", 0, forwarding("00:44:00:00:00:03", ""));
        assertNotNull(full.awaitEvent("UPNP_REFUSED 15802", 1000));
        full.disconnect();
    }

    @Test
    void oldPortIsTriedFirst() throws Exception {
        GatewayDeviceStandIn device = device("00:44:00:00:00:04");
        // 15850 lies outside the pool, so a result of 15850 shows that the port passed as upnpPort
        // is tried before the pool.
        assertState("Works", 15850, forwarding("00:44:00:00:00:04", "?upnpPort=15850"));
        device.disconnect();
    }

    @Test
    void withoutIgdTheStaticPortIsChecked() throws Exception {
        GatewayDeviceStandIn forwarded = device("00:44:00:00:00:05", options -> {
            // With services 0x03 the test expects the configured static port 15890 to be checked.
            // With the same services value and no staticPort, the check fails as
            // CommunicationProblem with port 0.
            options.services = 0x03;
            options.staticPort = 15890;
        });
        assertState("Works", 15890, forwarding("00:44:00:00:00:05", ""));
        forwarded.disconnect();
        GatewayDeviceStandIn closed = device("00:44:00:00:00:06", options -> options.services = 0x03);
        assertState("CommunicationProblem", 0, forwarding("00:44:00:00:00:06", ""));
        closed.disconnect();
    }

    @Test
    void deviceAsksToVerifyItsPort() throws Exception {
        GatewayDeviceStandIn device = device("00:44:00:00:00:07", options -> options.staticPort = 15891);
        // The device is marked registered through REST before it asks for verification.
        json("PUT", "/device/00:44:00:00:00:07/registered?registered=true", null);
        device.sendVerifyForwarding(15891);
        // 15891 equals the device's configured staticPort and gives 1; 15892 does not and gives 0.
        assertEquals("VERIFY_FORWARDING 1", device.awaitEvent("VERIFY_FORWARDING", 10000));
        device.sendVerifyForwarding(15892);
        assertEquals("VERIFY_FORWARDING 0", device.awaitEvent("VERIFY_FORWARDING", 10000));
        device.disconnect();
    }

    @Test
    void disabledForwardingAndMissingDeviceAreRefused() throws Exception {
        GatewayDeviceStandIn device = device("00:44:00:00:00:08");
        // The property is changed while the node runs, and the request's FORWARDING_DISABLED
        // answer shows it takes effect at once. finally clears it so later tests see forwarding
        // enabled.
        System.setProperty("gatewayClientService.upnpEnabled", "false");
        try {
            assertEquals("FORWARDING_DISABLED", get("/device/00:44:00:00:00:08/setUpForwarding").get("errorCode").getAsString());
        } finally {
            System.clearProperty("gatewayClientService.upnpEnabled");
        }
        // Both the service bean and the UPnPApp bean come from the node's Spring context. An
        // unknown MAC (…:99) fails in each of them with DEVICE_NOT_CONNECTED.
        SetUpForwardingException missing = assertThrows(SetUpForwardingException.class,
                () -> TestNode.bean(UpnpPortForwardingServiceImpl.class).schedulePortForwardingConfiguration("00:44:00:00:00:99", null));
        assertEquals(SetUpUpnpForwardingResponse.ErrorCode.DEVICE_NOT_CONNECTED, missing.getErrorCode());
        missing = assertThrows(SetUpForwardingException.class,
                () -> TestNode.bean(UPnPApp.class).setupForwarding("00:44:00:00:00:99", (short) 15800));
        assertEquals(SetUpUpnpForwardingResponse.ErrorCode.DEVICE_NOT_CONNECTED, missing.getErrorCode());
        device.disconnect();
    }
}
