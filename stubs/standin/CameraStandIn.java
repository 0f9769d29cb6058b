// Stand-in for IP cameras in a gateway's LAN that answer UPnP/SSDP discovery: it answers M-SEARCH
// datagrams on a UDP port of 127.0.0.1 for each configured camera, and each camera serves its UPnP
// device description (GET /description.xml) over HTTP on its own loopback address.
// Run: java -cp 'target/lib/*' stubs/standin/CameraStandIn.java --ssdp-port 11900
//          --camera VIVOTEK,00-02-D1-11-22-33,127.0.0.11 --camera TRENDnet,00:14:D1:44:55:66,127.0.0.12
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal SSDP/UPnP camera stand-in: answers M-SEARCH for the BasicService type (or ssdp:all)
 * with one response per camera, and serves each camera's device description.
 */
public class CameraStandIn {

    /** A camera: manufacturer as put in the description, MAC as given, and its loopback IP. */
    public record Camera(String manufacturer, String mac, String ip) {
    }

    static final String BASIC_SERVICE = "urn:schemas-upnp-org:service:BasicService:1";
    static final String SSDP_ALL = "ssdp:all";

    private final int requestedSsdpPort;
    private final List<Camera> cameras;
    private final List<HttpServer> httpServers = new ArrayList<>();
    private volatile List<Integer> httpPorts = List.of();
    private volatile PrintStream out;
    private DatagramSocket socket;
    private Thread receiver;

    /**
     * @param ssdpPort UDP port on 127.0.0.1 to listen for M-SEARCH on; 0 picks a free one
     * @param cameras  the cameras to simulate; each needs its own IP (any 127.x.y.z works on Linux)
     */
    public CameraStandIn(int ssdpPort, List<Camera> cameras) {
        this.requestedSsdpPort = ssdpPort;
        this.cameras = List.copyOf(cameras);
    }

    /** Prints every recorded event as one line on the given stream (null: print nothing). */
    public void setOut(PrintStream out) {
        this.out = out;
    }

    /** Starts the cameras' HTTP servers and the SSDP listener; returns once all are listening. */
    public synchronized void start() throws IOException {
        try {
            for (Camera camera : cameras) {
                HttpServer server = HttpServer.create(new InetSocketAddress(camera.ip(), 0), 0);
                server.createContext("/description.xml", exchange -> serveDescription(exchange, camera));
                server.start();
                httpServers.add(server);
            }
            httpPorts = httpServers.stream().map(server -> server.getAddress().getPort()).toList();
            socket = new DatagramSocket(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedSsdpPort));
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        receiver = new Thread(this::receiveLoop, "ssdp-stand-in");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Closes the SSDP socket and the cameras' HTTP servers. */
    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        for (HttpServer server : httpServers) {
            server.stop(0);
        }
        httpServers.clear();
    }

    /** The UDP port actually bound (useful when started with port 0). */
    public synchronized int getSsdpPort() {
        return socket.getLocalPort();
    }

    /** The HTTP port of the camera at this index of the constructor's list. */
    public int getHttpPort(int cameraIndex) {
        return httpPorts.get(cameraIndex);
    }

    private void record(String event) {
        PrintStream printer = out;
        if (printer != null) {
            printer.println(event);
        }
    }

    private void receiveLoop() {
        DatagramSocket listening = socket;
        byte[] buffer = new byte[4096];
        while (!listening.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                listening.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String st = searchTarget(text);
                if (st != null) {
                    record("M-SEARCH from " + packet.getAddress().getHostAddress() + ":" + packet.getPort()
                            + " ST " + st);
                    answerSearch(listening, packet.getSocketAddress(), st);
                }
            } catch (IOException e) {
                if (!listening.isClosed()) {
                    record("SSDP ERROR " + e);
                }
            }
        }
    }

    /**
     * Returns the ST header of an M-SEARCH datagram if it asks for the BasicService type or
     * ssdp:all; null for anything else.
     */
    static String searchTarget(String datagram) {
        if (!datagram.startsWith("M-SEARCH")) {
            return null;
        }
        for (String line : datagram.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("ST")) {
                String st = line.substring(colon + 1).trim();
                return BASIC_SERVICE.equals(st) || SSDP_ALL.equals(st) ? st : null;
            }
        }
        return null;
    }

    /** Sends one SSDP response per camera to the searcher. */
    private void answerSearch(DatagramSocket listening, SocketAddress searcher, String st) throws IOException {
        List<Integer> ports = httpPorts;
        for (int i = 0; i < cameras.size(); i++) {
            Camera camera = cameras.get(i);
            String response = "HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "ST: " + st + "\r\n"
                    + "USN: uuid:camera-" + macHex(camera.mac()) + "::" + st + "\r\n"
                    + "LOCATION: http://" + camera.ip() + ":" + ports.get(i) + "/description.xml\r\n"
                    + "SERVER: Linux/3.10 UPnP/1.0 CameraStandIn/1.0\r\n"
                    + "\r\n";
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            listening.send(new DatagramPacket(bytes, bytes.length, searcher));
        }
    }

    private void serveDescription(HttpExchange exchange, Camera camera) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/description.xml")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String xml = "<?xml version=\"1.0\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>"
                + "<friendlyName>" + xmlEscape(camera.manufacturer()) + " camera stand-in</friendlyName>"
                + "<manufacturer>" + xmlEscape(camera.manufacturer()) + "</manufacturer>"
                + "<modelName>IP Camera</modelName>"
                + "<serialNumber>" + xmlEscape(camera.mac()) + "</serialNumber>"
                + "<presentationURL>http://" + xmlEscape(camera.ip()) + "/</presentationURL>"
                + "</device></root>";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
        record("DESCRIPTION " + camera.ip() + " served");
    }

    private static String macHex(String mac) {
        return mac.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
    }

    private static String xmlEscape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Parses {@code --name value} pairs; repeated names collect all their values. */
    private static Map<String, List<String>> parseOptions(String[] args, List<String> known) {
        Map<String, List<String>> options = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            String name = args[i].startsWith("--") ? args[i].substring(2) : null;
            if (name == null || !known.contains(name) || i + 1 >= args.length) {
                throw new IllegalArgumentException("bad option: " + args[i]
                        + " (options: --ssdp-port N, --camera MANUFACTURER,MAC,IP)");
            }
            options.computeIfAbsent(name, k -> new ArrayList<>()).add(args[i + 1]);
        }
        return options;
    }

    /** Starts the stand-in from command line options and prints its events until killed. */
    public static void main(String[] args) throws Exception {
        Map<String, List<String>> options = parseOptions(args, List.of("ssdp-port", "camera"));
        int ssdpPort = Integer.parseInt(options.getOrDefault("ssdp-port", List.of("11900")).get(0));
        List<Camera> cameras = new ArrayList<>();
        for (String spec : options.getOrDefault("camera", List.of())) {
            String[] parts = spec.split(",");
            if (parts.length != 3) {
                throw new IllegalArgumentException("bad --camera (want MANUFACTURER,MAC,IP): " + spec);
            }
            cameras.add(new Camera(parts[0].trim(), parts[1].trim(), parts[2].trim()));
        }
        CameraStandIn standIn = new CameraStandIn(ssdpPort, cameras);
        standIn.setOut(System.out);
        standIn.start();
        System.out.println("CameraStandIn listening for M-SEARCH on 127.0.0.1:" + standIn.getSsdpPort());
        for (int i = 0; i < cameras.size(); i++) {
            Camera camera = cameras.get(i);
            System.out.println("  " + camera.manufacturer() + " " + camera.mac() + " at http://" + camera.ip()
                    + ":" + standIn.getHttpPort(i) + "/description.xml");
        }
        Thread.currentThread().join();
    }
}
