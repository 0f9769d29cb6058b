package com.weldenor.gdserver;

import static com.weldenor.gdserver.TestNode.device;
import static com.weldenor.gdserver.TestNode.get;
import static com.weldenor.gdserver.TestNode.status;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.CameraStandIn;
import standin.GatewayDeviceStandIn;

/**
 * Camera discovery through the gateway: SSDP over the device's UDP proxy, descriptions over its TCP
 * proxy, against a VIVOTEK and a TRENDnet camera answering on the configured SSDP port.
 */
class CameraDiscoveryTest {

    private static final String MAC = "00:55:00:00:00:01";
    private static GatewayDeviceStandIn device;
    private static CameraStandIn cameras;

    @BeforeAll
    static void start() throws Exception {
        TestNode.start();
        // The first camera's MAC uses dashes and the second's is lower case, so the expected
        // results below show the node's normalisation to upper-case, colon-separated form.
        cameras = new CameraStandIn(11900, List.of(new CameraStandIn.Camera("VIVOTEK", "00-02-D1-11-22-33", "127.0.0.11"),
                new CameraStandIn.Camera("TRENDnet", "00:14:d1:44:55:66", "127.0.0.12")));
        cameras.start();
        // The device connects after the cameras are listening, so discovery through it can reach
        // them from the first test.
        device = device(MAC);
    }

    @AfterAll
    static void stop() throws Exception {
        device.disconnect();
        cameras.stop();
    }

    private static JsonArray discover(String make) throws Exception {
        return get("/device/" + MAC + "/discover?make=" + make).getAsJsonArray("devices");
    }

    @Test
    void camerasOfTheAskedMakeAreFound() throws Exception {
        JsonArray vivotek = discover("VIVOTEK");
        assertEquals(1, vivotek.size());
        JsonObject camera = vivotek.get(0).getAsJsonObject();
        assertEquals("00:02:D1:11:22:33", camera.get("mac").getAsString());
        assertEquals("127.0.0.11", camera.get("ip").getAsString());
        assertEquals(80, camera.get("port").getAsInt());
        // The make is passed in lower case here, so matching on make ignores case.
        JsonArray trendnet = discover("trendnet");
        assertEquals(1, trendnet.size());
        assertEquals("00:14:D1:44:55:66", trendnet.get(0).getAsJsonObject().get("mac").getAsString());
        assertEquals(0, discover("COMPRO").size());
        assertEquals("INVALID_MAKE", get("/device/" + MAC + "/discover?make=FOO").get("errorCode").getAsString());
        assertEquals("NO_MAKE", get("/device/" + MAC + "/discover").get("errorCode").getAsString());
    }

    @Test
    void vivotekCameraIpIsFoundByItsMac() throws Exception {
        // The MAC is given as bare hex digits without separators and still matches the first
        // camera.
        assertEquals("127.0.0.11", get("/device/" + MAC + "/discoverCameraIp?mac=0002d1112233").get("ip").getAsString());
        assertEquals("FAILURE", status(get("/device/" + MAC + "/discoverCameraIp?mac=00:02:D1:99:99:99")));
    }
}
