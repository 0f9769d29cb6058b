// Stand-in for a gateway device (the home automation gateway that connects to CommServer over TCP).
// It speaks the device side of the protocol: the plain, encrypted and TLS-like handshakes, keepalive,
// and the device applications (exec, ICE, logger, TCP and UDP proxy, UPnP port mapping, key requests,
// logs, REST proxy and proxy verification). Run: java stubs/standin/GatewayDeviceStandIn.java --help
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * One gateway device connection. Everything the device sees is reported as an event line (also
 * printed by main); tests wait for them with {@link #awaitEvent}.
 */
public class GatewayDeviceStandIn {

    public enum Mode { PLAIN, ENCRYPTED, TLS }

    /** The device's settings; main fills them from --name value options. */
    public static class Options {
        public String server = "127.0.0.1:18090";
        public String bind;
        public String mac = "00:11:22:33:44:55";
        public String haId;
        public String serial;
        public Mode mode = Mode.PLAIN;
        public int versionMajor = 3;
        public int versionMinor = 13;
        public int deviceType;
        /** Bit 4 is the UPnP IGD; 0x13 is NAS, Gateway and IGD. */
        public int services = 0x13;
        public String localIp = "192.168.1.10";
        public int keepaliveSeconds = 30;
        public String caCert = "src/main/resources/keys/ca-cert.pem";
        public String serverCert = "src/main/resources/keys/server-cert.pem";
        /** PKCS12 keystore for the HTTPS /verify listener of mapped ports. */
        public String keystore;
        public String keystorePassword = "changeit";
        /** The first this many UPnP mapping requests are refused with 718 (conflict). */
        public int upnpFailures;
        /** Port forwarded without UPnP: /verify is served there from the start. */
        public int staticPort;
    }

    private static final int COOKIE = 0x97;

    private final Options options;
    private final SecureRandom random = new SecureRandom();
    private final List<String> events = new ArrayList<>();
    private Consumer<String> eventListener = line -> { };
    private Socket socket;
    private OutputStream out;
    private X509Certificate serverCert;
    private X509Certificate caCert;
    private KeyPair xKeys;
    private SecretKeySpec aesKey;
    private volatile boolean wrap;
    private byte[] salt;
    private final Timer timer = new Timer(true);
    private TimerTask keepalive;
    private long nextSessionId = 0x7F000000L;
    private final Map<Long, Socket> tcpSessions = new ConcurrentHashMap<>();
    private final Map<Long, DatagramSocket> udpSessions = new ConcurrentHashMap<>();
    private final Map<Long, Thread> udpRelays = new ConcurrentHashMap<>();
    private final Map<Long, HttpsServer> mappings = new ConcurrentHashMap<>();
    private final Map<Long, Object[]> keyRequests = new ConcurrentHashMap<>();
    private HttpsServer staticListener;
    private final AtomicInteger keepaliveResponses = new AtomicInteger();
    private int upnpFailuresLeft;
    private volatile String lastVerifyToken;

    public GatewayDeviceStandIn(Options options) throws Exception {
        this.options = options;
        this.upnpFailuresLeft = options.upnpFailures;
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        try (InputStream in = new FileInputStream(options.serverCert)) {
            serverCert = (X509Certificate) factory.generateCertificate(in);
        }
        try (InputStream in = new FileInputStream(options.caCert)) {
            caCert = (X509Certificate) factory.generateCertificate(in);
        }
        serverCert.verify(caCert.getPublicKey());
    }

    public void setEventListener(Consumer<String> eventListener) {
        this.eventListener = eventListener;
    }

    private void event(String line) {
        synchronized (events) {
            events.add(line);
            events.notifyAll();
        }
        eventListener.accept(line);
    }

    /** Waits for an event starting with the prefix, takes it out of the list and returns it; null on timeout. */
    public String awaitEvent(String prefix, long timeoutMs) throws InterruptedException {
        return awaitEvent(prefix, timeoutMs, true);
    }

    /** Waits for an event starting with the prefix and returns it, taken out of the list or left there. */
    public String awaitEvent(String prefix, long timeoutMs, boolean take) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (events) {
            while (true) {
                for (String line : events) {
                    if (line.startsWith(prefix)) {
                        if (take) {
                            events.remove(line);
                        }
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                events.wait(left);
            }
        }
    }

    public String getLastVerifyToken() {
        return lastVerifyToken;
    }

    /** Connects and starts the handshake of the configured mode; CONNECTED is reported once verified. */
    public void connect() throws Exception {
        String[] server = options.server.split(":");
        socket = new Socket();
        if (options.bind != null) {
            socket.bind(new InetSocketAddress(options.bind, 0));
        }
        socket.connect(new InetSocketAddress(server[0], Integer.parseInt(server[1])));
        out = socket.getOutputStream();
        if (options.staticPort > 0) {
            staticListener = startVerifyListener(options.staticPort);
        }
        Thread reader = new Thread(this::readFrames, "device-reader");
        reader.setDaemon(true);
        reader.start();
        salt = new byte[16];
        random.nextBytes(salt);
        Arrays.fill(salt, 0, 4, (byte) 0); // the reported IP of 3.9+ devices: 0.0.0.0 keeps the one seen
        if (options.mode == Mode.PLAIN) {
            sendFrame(1, 0, hello());
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("X25519");
            xKeys = generator.generateKeyPair();
            byte[] publicKey = littleEndian(((XECPublicKey) xKeys.getPublic()).getU());
            if (options.mode == Mode.ENCRYPTED) {
                sendFrame(250, 0, publicKey);
            } else {
                byte[] hello = Arrays.copyOf(hello(), 36 + 32);
                System.arraycopy(publicKey, 0, hello, 36, 32);
                sendFrame(8, 0, hello);
            }
        }
    }

    private byte[] hello() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] head = new byte[36];
        if (options.haId == null) {
            System.arraycopy(macBytes(options.mac), 0, head, 0, 6);
        }
        System.arraycopy(ip(options.localIp), 0, head, 6, 4);
        head[10] = (byte) options.services;
        System.arraycopy(salt, 0, head, 14, 16);
        head[30] = (byte) options.versionMajor;
        head[31] = (byte) options.versionMinor;
        head[33] = 1;
        head[34] = (byte) options.deviceType;
        head[35] = 7;
        data.writeBytes(head);
        if (options.haId != null) {
            data.write(options.haId.length());
            data.writeBytes(options.haId.getBytes(StandardCharsets.US_ASCII));
        }
        if (options.serial != null) {
            data.write(options.serial.length());
            data.writeBytes(options.serial.getBytes(StandardCharsets.US_ASCII));
        } else if (options.haId != null) {
            data.write(0);
        }
        return data.toByteArray();
    }

    /** Closes the connection and the device's /verify listeners. */
    public void disconnect() throws IOException {
        stopKeepalive();
        socket.close();
        mappings.values().forEach(server -> server.stop(0));
        if (staticListener != null) {
            staticListener.stop(0);
        }
    }

    public int getKeepaliveResponses() {
        return keepaliveResponses.get();
    }

    public void stopKeepalive() {
        if (keepalive != null) {
            keepalive.cancel();
        }
    }

    private void connected() {
        keepalive = new TimerTask() {
            @Override
            public void run() {
                send(4, 0, null);
                tcpSessions.keySet().forEach(id -> send(0x88, id, null));
                udpSessions.keySet().forEach(id -> send(0x43, id, null));
            }
        };
        timer.schedule(keepalive, options.keepaliveSeconds * 1000L, options.keepaliveSeconds * 1000L);
        event("CONNECTED " + (options.haId != null ? options.haId : options.mac) + " " + options.mode);
    }

    // ---- commands a person or a test gives the device

    public void sendLogs(String logs) {
        send(20, 0, logs.getBytes(StandardCharsets.US_ASCII));
    }

    public void sendRestProxyRequest(int id, String path) {
        byte[] pathBytes = path.getBytes(StandardCharsets.UTF_8);
        send(22, 0, ByteBuffer.allocate(2 + pathBytes.length).putShort((short) id).put(pathBytes).array());
    }

    public void sendVerifyForwarding(int port) {
        send(46, newSessionId(), ByteBuffer.allocate(2).putShort((short) port).array());
    }

    public void sendVerifySessionId(String sessionId, boolean ldIdIsGcId, String ldId) {
        byte[] id = sessionId.getBytes(StandardCharsets.US_ASCII);
        byte[] ld = ldId.getBytes(StandardCharsets.US_ASCII);
        send(50, newSessionId(), ByteBuffer.allocate(4 + id.length + ld.length).putShort((short) id.length).put(id)
                .put((byte) (ldIdIsGcId ? 1 : 0)).put((byte) ld.length).put(ld).array());
    }

    /**
     * Key request: 96 signs the text, 98 decrypts the text encrypted with the server certificate,
     * 102 signs the text's SHA-256 hash; 100, 108 and 110 send the text as the peer's value.
     */
    public void sendKeyRequest(int tag, String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = plain;
        if (tag == 98) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, serverCert.getPublicKey());
            data = cipher.doFinal(plain);
        } else if (tag == 102) {
            data = MessageDigest.getInstance("SHA-256").digest(plain);
        }
        long sessionId = newSessionId();
        keyRequests.put(sessionId, new Object[] { tag, plain });
        send(tag, sessionId, data);
    }

    private synchronized long newSessionId() {
        return nextSessionId++;
    }

    // ---- frames

    public void send(int tag, long sessionId, byte[] data) {
        try {
            byte[] frame = frame(tag, sessionId, data);
            if (wrap) {
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(frame);
                byte[] wrapped = Arrays.copyOf(iv, 16 + encrypted.length);
                System.arraycopy(encrypted, 0, wrapped, 16, encrypted.length);
                frame = frame(10, 0, wrapped);
            }
            synchronized (this) {
                out.write(frame);
                out.flush();
            }
        } catch (Exception e) {
            event("SEND_FAILED " + tag + " " + e.getMessage());
        }
    }

    private void sendFrame(int tag, long sessionId, byte[] data) throws IOException {
        synchronized (this) {
            out.write(frame(tag, sessionId, data));
            out.flush();
        }
    }

    private static byte[] frame(int tag, long sessionId, byte[] data) {
        int length = data == null ? 0 : data.length;
        ByteBuffer frame = ByteBuffer.allocate(8 + length);
        frame.put((byte) COOKIE).put((byte) tag).putShort((short) length).putInt((int) sessionId);
        if (data != null) {
            frame.put(data);
        }
        return frame.array();
    }

    private void readFrames() {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] header = new byte[8];
                in.readFully(header);
                ByteBuffer head = ByteBuffer.wrap(header);
                if ((head.get() & 0xFF) != COOKIE) {
                    event("BAD_FRAME");
                    return;
                }
                int tag = head.get() & 0xFF;
                byte[] data = new byte[head.getShort() & 0xFFFF];
                long sessionId = head.getInt() & 0xFFFFFFFFL;
                in.readFully(data);
                try {
                    received(tag, sessionId, data);
                } catch (Exception e) {
                    event("ERROR " + tag + " " + e);
                }
            }
        } catch (Exception e) {
            stopKeepalive();
            event("DISCONNECTED " + e.getClass().getSimpleName());
        }
    }

    private void received(int tag, long sessionId, byte[] data) throws Exception {
        switch (tag) {
        case 10: {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(data, 0, 16));
            ByteBuffer inner = ByteBuffer.wrap(cipher.doFinal(data, 16, data.length - 16));
            while (inner.remaining() >= 8) {
                inner.get();
                int innerTag = inner.get() & 0xFF;
                byte[] innerData = new byte[inner.getShort() & 0xFFFF];
                long innerSession = inner.getInt() & 0xFFFFFFFFL;
                inner.get(innerData);
                received(innerTag, innerSession, innerData);
            }
            break;
        }
        case 251: // encryption response: server key | its signature
            checkSignature(Arrays.copyOfRange(data, 32, data.length), Arrays.copyOf(data, 32));
            aesKey = sharedKey(Arrays.copyOf(data, 32));
            wrap = true;
            send(1, 0, hello());
            break;
        case 2: // verify
            if (options.mode == Mode.PLAIN && (options.versionMajor < 2 || (options.versionMajor == 2 && options.versionMinor < 6))) {
                if (!Arrays.equals(data, salt)) {
                    throw new IOException("salt not returned");
                }
            } else if (options.mode == Mode.PLAIN) {
                checkSignature(data, salt);
            } else {
                checkCertificates(data, 32);
            }
            send(3, 0, null);
            connected();
            break;
        case 9: // verify TLS: signed salt | server key | certificates
            checkSignature(Arrays.copyOf(data, 256), salt);
            aesKey = sharedKey(Arrays.copyOfRange(data, 256, 288));
            checkCertificates(data, 288);
            wrap = true;
            send(3, 0, null);
            connected();
            break;
        case 5:
            keepaliveResponses.incrementAndGet();
            break;
        case 6:
            event("RESET");
            break;
        case 7:
            event("FORCE_UPGRADE");
            break;
        case 42:
            event("REGISTRATION true");
            break;
        case 44:
            event("REGISTRATION false");
            break;
        case 21:
            event("LOGGER_CONFIG " + new String(data, StandardCharsets.US_ASCII));
            send(0, sessionId, new byte[] { 0 });
            break;
        case 23:
            event("REST_PROXY_RESPONSE " + ByteBuffer.wrap(data).getShort() + " " + new String(data, 2, data.length - 2, StandardCharsets.UTF_8));
            break;
        case 47:
            event("VERIFY_FORWARDING " + data[0]);
            break;
        case 51: {
            ByteBuffer answer = ByteBuffer.wrap(data);
            if (answer.getShort() == 0) {
                event("VERIFY_SESSION SUCCESS " + address(answer) + ":" + (answer.getShort() & 0xFFFF));
            } else {
                event("VERIFY_SESSION FAILURE");
            }
            break;
        }
        case 80:
            exec(sessionId, new String(data, StandardCharsets.UTF_8));
            break;
        case 32:
            ice(sessionId, data);
            break;
        case 48:
            mapPort(sessionId, ByteBuffer.wrap(data).getShort() & 0xFFFF);
            break;
        case 52: {
            HttpsServer mapping = mappings.remove(sessionId);
            if (mapping != null) {
                mapping.stop(0);
                event("UPNP_REMOVED " + mapping.getAddress().getPort());
            }
            break;
        }
        case 0x80:
            tcpConnect(sessionId, data);
            break;
        case 0x83: {
            Socket target = tcpSessions.get(sessionId);
            try {
                target.getOutputStream().write(data);
                send(0, sessionId, new byte[] { 0 });
            } catch (Exception e) {
                send(0, sessionId, new byte[] { 1 });
            }
            break;
        }
        case 0x86: {
            Socket target = tcpSessions.remove(sessionId);
            if (target != null) {
                target.close();
            }
            send(0, sessionId, new byte[] { 0 });
            break;
        }
        case 0x45: {
            DatagramSocket udp = new DatagramSocket(ByteBuffer.wrap(data).getShort() & 0xFFFF);
            udpSessions.put(sessionId, udp);
            udpRelays.put(sessionId, startThread(() -> relayDatagrams(sessionId, udp)));
            break;
        }
        case 64: {
            ByteBuffer datagram = ByteBuffer.wrap(data);
            InetAddress address = InetAddress.getByName(address(datagram));
            int port = datagram.getShort() & 0xFFFF;
            datagram.getShort();
            byte[] payload = new byte[datagram.remaining()];
            datagram.get(payload);
            udpSessions.get(sessionId).send(new DatagramPacket(payload, payload.length, address, port));
            break;
        }
        case 66: {
            DatagramSocket udp = udpSessions.remove(sessionId);
            if (udp != null) {
                // the port is released only when the relay thread has left its receive
                udp.close();
                udpRelays.remove(sessionId).join();
            }
            break;
        }
        case 0x87:
        case 0x89:
        case 0x44:
            break;
        default:
            keyAnswer(tag, sessionId, data);
        }
    }

    private void keyAnswer(int tag, long sessionId, byte[] data) throws Exception {
        Object[] request = keyRequests.remove(sessionId);
        if (request == null) {
            event("UNKNOWN " + tag + " session " + sessionId);
            return;
        }
        int requestTag = (Integer) request[0];
        byte[] plain = (byte[]) request[1];
        if (tag == 0) {
            event("KEY " + requestTag + " REFUSED");
            return;
        }
        boolean ok;
        if (requestTag == 96 || requestTag == 102) {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(serverCert.getPublicKey());
            signature.update(plain);
            ok = signature.verify(data);
        } else if (requestTag == 98) {
            ok = Arrays.equals(plain, data);
        } else {
            ok = data.length > 0;
        }
        event("KEY " + requestTag + " " + (tag == requestTag + 1 && ok ? "OK" : "BAD"));
    }

    // ---- handshake checks

    private void checkSignature(byte[] signatureBytes, byte[] signed) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(serverCert.getPublicKey());
        signature.update(signed);
        if (!signature.verify(signatureBytes)) {
            event("BAD_SIGNATURE");
            throw new IOException("server signature does not verify");
        }
    }

    /** Clients of 3.3 and newer get the server and CA certificates; they must be the shipped ones. */
    private void checkCertificates(byte[] data, int offset) throws Exception {
        if (options.versionMajor < 3 || (options.versionMajor == 3 && options.versionMinor < 3)) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, data.length - offset);
        byte[] cert = new byte[buffer.getInt()];
        byte[] ca = new byte[buffer.getInt()];
        buffer.get(cert).get(ca);
        if (!Arrays.equals(cert, serverCert.getEncoded()) || !Arrays.equals(ca, caCert.getEncoded())) {
            event("BAD_CERTIFICATES");
            throw new IOException("server certificates are not the shipped ones");
        }
    }

    private SecretKeySpec sharedKey(byte[] serverPublicKey) throws Exception {
        PublicKey peer = KeyFactory.getInstance("XDH").generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, reverse(serverPublicKey))));
        KeyAgreement agreement = KeyAgreement.getInstance("XDH");
        agreement.init(xKeys.getPrivate());
        agreement.doPhase(peer, true);
        return new SecretKeySpec(Arrays.copyOf(agreement.generateSecret(), 16), "AES");
    }

    // ---- applications

    private void exec(long sessionId, String command) {
        startThread(() -> {
            try {
                Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = process.getInputStream().read(buffer)) > 0) {
                    send(81, sessionId, Arrays.copyOf(buffer, read));
                }
                send(82, sessionId, ByteBuffer.allocate(4).putInt(process.waitFor()).array());
            } catch (Exception e) {
                send(82, sessionId, ByteBuffer.allocate(4).putInt(-1).array());
            }
        });
    }

    /** Reads the 44-byte header (STUN, TURN, user, password) and answers with a host candidate on its port range. */
    private void ice(long sessionId, byte[] data) throws Exception {
        ByteBuffer header = ByteBuffer.wrap(data);
        String stun = address(header) + ":" + (header.getShort() & 0xFFFF);
        String turn = address(header) + ":" + (header.getShort() & 0xFFFF);
        String user = new String(data, 12, 16, StandardCharsets.US_ASCII).trim();
        String remote = new String(data, 44, data.length - 44, StandardCharsets.US_ASCII);
        event("ICE stun=" + stun + " turn=" + user + "@" + turn + " remote=" + remote);
        int start = 50000, end = 50010;
        byte[] candidates = ("candidate:1 1 UDP 2130706431 " + options.localIp + " " + start + " typ host").getBytes(StandardCharsets.US_ASCII);
        send(33, sessionId, ByteBuffer.allocate(4 + candidates.length).putShort((short) start).putShort((short) end).put(candidates).array());
    }

    private static String address(ByteBuffer buffer) throws Exception {
        byte[] address = new byte[4];
        buffer.get(address);
        return InetAddress.getByAddress(address).getHostAddress();
    }

    /** TCP connect: 4-byte address and 2-byte port, or six zeros and "host[:port]" text. */
    private void tcpConnect(long sessionId, byte[] data) {
        startThread(() -> {
            Socket target;
            try {
                ByteBuffer request = ByteBuffer.wrap(data);
                String host = address(request);
                int port = request.getShort() & 0xFFFF;
                if (port == 0) {
                    String[] hostPort = new String(data, 6, data.length - 7, StandardCharsets.UTF_8).split(":");
                    host = hostPort[0];
                    port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 80;
                }
                target = new Socket(host, port);
            } catch (Exception e) {
                send(0x84, sessionId, null);
                return;
            }
            tcpSessions.put(sessionId, target);
            send(0x81, sessionId, null);
            byte[] buffer = new byte[1188];
            try {
                int read;
                while ((read = target.getInputStream().read(buffer)) > 0) {
                    send(0x82, sessionId, Arrays.copyOf(buffer, read));
                }
                target.close();
            } catch (IOException closedHere) {
                // closed on the server's request
            }
            if (tcpSessions.remove(sessionId) != null) {
                send(0x85, sessionId, null);
            }
        });
    }

    private void relayDatagrams(long sessionId, DatagramSocket udp) {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                send(65, sessionId, ByteBuffer.allocate(6 + packet.getLength()).put(packet.getAddress().getAddress())
                        .putShort((short) packet.getPort()).put(buffer, 0, packet.getLength()).array());
            }
        } catch (IOException closed) {
            udpSessions.remove(sessionId);
        }
    }

    /** UPnP mapping request: answers 49 with the status and the local IP, serving /verify on the port when mapped. */
    private void mapPort(long sessionId, int port) throws Exception {
        short status = 0;
        if (upnpFailuresLeft > 0) {
            upnpFailuresLeft--;
            status = 718;
            event("UPNP_REFUSED " + port);
        } else {
            mappings.put(sessionId, startVerifyListener(port));
            event("UPNP_MAPPED " + port);
        }
        send(49, sessionId, ByteBuffer.allocate(6).putShort(status).put(ip(options.localIp)).array());
    }

    /** HTTPS GET /verify on the device's own address, as the server sees it; records the session token. */
    private HttpsServer startVerifyListener(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(options.keystore)) {
            keyStore.load(in, options.keystorePassword.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, options.keystorePassword.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(socket.getLocalAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/verify", exchange -> {
            String request = exchange.getRequestURI().getRawQuery() + ";" + exchange.getRequestHeaders().getFirst("Cookie");
            Matcher token = Pattern.compile("JSESSIONID=([0-9a-zA-Z]+)").matcher(request);
            if (token.find()) {
                lastVerifyToken = token.group(1);
            }
            event("VERIFY_REQUEST " + port + " token=" + lastVerifyToken);
            byte[] body = "OK".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    // ---- helpers

    private static Thread startThread(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static byte[] macBytes(String mac) {
        byte[] bytes = new byte[6];
        String[] parts = mac.split("[:-]");
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static byte[] ip(String address) {
        try {
            return InetAddress.getByName(address).getAddress();
        } catch (IOException e) {
            throw new IllegalArgumentException(address);
        }
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

    private static byte[] littleEndian(BigInteger value) {
        byte[] bigEndian = value.toByteArray();
        byte[] result = new byte[32];
        for (int i = 0; i < Math.min(32, bigEndian.length); i++) {
            result[i] = bigEndian[bigEndian.length - 1 - i];
        }
        return result;
    }

    // ---- command line

    private static final String HELP = "Options: --server host:port --bind address --mac 00:11:22:33:44:55 --ha-id ID --serial SN\n"
            + "  --mode plain|encrypted|tls --version 3.13 --type 0 --services 0x13 --local-ip 192.168.1.10 --keepalive 30\n"
            + "  --ca pem --server-cert pem --keystore device.p12 --keystore-password changeit --upnp-failures N --static-port P\n"
            + "Commands on stdin: logs TEXT | rest ID PATH | verify-forwarding PORT | verify-session TOKEN|last gc|ld ID\n"
            + "  | key TAG TEXT | stop-keepalive | quit";

    public static void main(String[] args) throws Exception {
        Options options = new Options();
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--help")) {
                System.out.println(HELP);
                return;
            }
            values.put(args[i].substring(2), args[++i]);
        }
        options.server = values.getOrDefault("server", options.server);
        options.bind = values.get("bind");
        options.mac = values.getOrDefault("mac", options.mac);
        options.haId = values.get("ha-id");
        options.serial = values.get("serial");
        options.mode = Mode.valueOf(values.getOrDefault("mode", "plain").toUpperCase());
        String[] version = values.getOrDefault("version", "3.13").split("\\.");
        options.versionMajor = Integer.parseInt(version[0]);
        options.versionMinor = Integer.parseInt(version[1]);
        options.deviceType = Integer.parseInt(values.getOrDefault("type", "0"));
        options.services = Integer.decode(values.getOrDefault("services", "0x13"));
        options.localIp = values.getOrDefault("local-ip", options.localIp);
        options.keepaliveSeconds = Integer.parseInt(values.getOrDefault("keepalive", "30"));
        options.caCert = values.getOrDefault("ca", options.caCert);
        options.serverCert = values.getOrDefault("server-cert", options.serverCert);
        options.keystore = values.get("keystore");
        options.keystorePassword = values.getOrDefault("keystore-password", options.keystorePassword);
        options.upnpFailures = Integer.parseInt(values.getOrDefault("upnp-failures", "0"));
        options.staticPort = Integer.parseInt(values.getOrDefault("static-port", "0"));

        GatewayDeviceStandIn device = new GatewayDeviceStandIn(options);
        device.setEventListener(line -> {
            System.out.println(line);
            if (line.startsWith("DISCONNECTED")) {
                System.exit(0);
            }
        });
        device.connect();
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            String[] command = line.trim().split(" ", 3);
            switch (command[0]) {
            case "logs":
                device.sendLogs(line.trim().substring(5));
                break;
            case "rest":
                device.sendRestProxyRequest(Integer.parseInt(command[1]), command[2]);
                break;
            case "verify-forwarding":
                device.sendVerifyForwarding(Integer.parseInt(command[1]));
                break;
            case "verify-session": {
                String[] rest = command[2].split(" ");
                String token = command[1].equals("last") ? device.getLastVerifyToken() : command[1];
                device.sendVerifySessionId(token, rest[0].equals("gc"), rest[1]);
                break;
            }
            case "key":
                device.sendKeyRequest(Integer.parseInt(command[1]), command[2]);
                break;
            case "stop-keepalive":
                device.stopKeepalive();
                break;
            case "quit":
                device.disconnect();
                System.exit(0);
                break;
            default:
                System.out.println(HELP);
            }
        }
        Thread.currentThread().join();
    }
}
