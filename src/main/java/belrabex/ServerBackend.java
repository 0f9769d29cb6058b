package belrabex;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Handles low level network communication on the server
 */
@Component("gdTransportServerBackend")
public class ServerBackend implements ServerBackendInterface {
    private static Logger log = Logger.getLogger(ServerBackend.class);

    /**
     * Accept connections
     */
    private ServerSocketChannel server;

    /**
     * Manage multiple client connections
     */
    private Selector selector;

    private ServerBackendReceiverInterface receiver;

    private HashMap<String, SocketChannel> unverifiedSockets = new HashMap<>();


    private HashMap<String, SocketChannel> sockets = new HashMap<>();

    private HashMap<SocketChannel, List<ByteBuffer>> pendingData = new HashMap<>();

    private Set<SocketChannel> closePending = new HashSet<>();

    private long lastUnverifiedSocketId = 0;

    /**
     * Port to listen
     */
    final int Port;

    /**
     * Size of data buffer to receive and send messages
     */
    final int BufferSize = 2048;

    /**
     * IP Address to bind too
     */
    final String IPAddress;

    boolean running = true;

    /**
     * 15*60 = 900 seconds, the same as the property default.
     */
    private long checkPeriodSeconds = 15*60;

    private int backlog = 1024;

    /**
     * Configuration setter (mostly used for tests)
     * @param checkPeriodSeconds
     */
    public void setCheckPeriodSeconds(long checkPeriodSeconds) {
        this.checkPeriodSeconds = checkPeriodSeconds;
    }

    /**
     * Closing all connections and threads
     */
    @PreDestroy
    public void beanDestroyed() {
        log.trace("Destroying ServerBackend");
        running = false;
        // The network thread may be blocked in select(). wakeup lets it see running == false, and
        // join waits for closeServer to finish.
        selector.wakeup();
        networkThread.interrupt();

        try {
            networkThread.join();
        } catch (InterruptedException e) {
            log.trace("ServerBackend interrupted in beanDestroy" + e.getMessage());
        }

    }


    private void openServerChannel() throws IOException
    {
        // Object creation

        // Deregisters a channel closed after an exception, which only then releases its port.
        selector.selectNow();
        server = ServerSocketChannel.open();
        // Reuse-address lets a reopened channel rebind the same port right after the previous one
        // closed.
        server.socket().setReuseAddress(true);
        server.configureBlocking(false);

        // Binding
        server.socket().setReuseAddress(true);
        server.socket().bind(new InetSocketAddress(IPAddress, Port), backlog);
        server.register(selector, SelectionKey.OP_ACCEPT);
    }

    /**
     * Thread mainly used to listen on incoming data
     */
    private Thread networkThread = new Thread() {


        public void run() {

            super.setName("GDServerBackendCommThread");
            // After an exception the server channel is closed in finally and reopened on the next
            // pass, for as long as running stays true.
            while (running) {
                try {
                    // network initialization
                    openServerChannel();

                    // main loop of waiting for connection and receiving data
                    while (running) {
                        listen();
                    }
                } catch (InterruptedException e) {
                    log.debug("NetworkThread was interrupted." + e.getMessage());
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.error("NetworkThread exception occurred", e);
                    } else {
                        log.error("NetworkThread exception occurred:" + e.getMessage());
                    }
                    // A port that cannot be bound, e.g. one in use, is tried again after a pause,
                    // not at once.
                    if (e instanceof BindException) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            log.debug("NetworkThread was interrupted." + ie.getMessage());
                        }
                    }
                } finally {
                    try {
                        server.close();
                    } catch (IOException e) {
                        log.debug("Network channel close exception:" + e.getMessage());
                    }
                }
            }
            closeServer();
        }
    };

    private void closeServer() {
        try {
            log.debug("Closing networkThread");
            server.close();
            selector.close();
        } catch (IOException e) {
            log.debug("Problem with closing networkThread:" + e.getMessage());
        }
    }

    private boolean processClosePending(SocketChannel socketChannel, SelectionKey key) throws IOException {
        boolean pending;
        synchronized (closePending) {
            pending = closePending.contains(socketChannel);
        }
        if (pending) {
            String id = key.attachment().toString();

            synchronized (sockets) {
                // Removes an id only if it still maps to this channel. deviceVerified's
                // sockets.put can rebind an id to a newer connection, and that connection must
                // stay registered.
                if (socketChannel.equals(sockets.get(id))) {
                    sockets.remove(id);
                }
            }

            synchronized (unverifiedSockets) {
                if (socketChannel.equals(unverifiedSockets.get(id))) {
                    unverifiedSockets.remove(id);
                }
            }

            synchronized (pendingData) {
                pendingData.remove(socketChannel);
            }

            synchronized (closePending) {
                closePending.remove(socketChannel);
            }

            key.cancel();
            socketChannel.close();
            return true;
        }
        return false;
    }

    private void listen() throws Exception {
        // Zero keys usually means a wakeup() from send or beanDestroyed. The caller's loop then
        // rechecks running.
        if (selector.select() == 0) {
            return;
        }
        Set<SelectionKey> keys = selector.selectedKeys();
        Iterator<SelectionKey> i = keys.iterator();

        while (i.hasNext()) {

            SelectionKey key = i.next();
            // A selector never clears its selected-key set, so without this removal the same key
            // would be handled again on the next select.
            i.remove();

            try {
                if (key.isAcceptable())
                {
                    // accept client connection
                    SocketChannel client = server.accept();
                    client.configureBlocking(false);
                    SelectionKey newKey = client.register(selector, SelectionKey.OP_READ);
                    // Temp ids run 1, 2, and so on. When the counter reaches Long.MAX_VALUE - 1,
                    // the next value is 0, not a negative overflow.
                    lastUnverifiedSocketId = (lastUnverifiedSocketId + 1) % Long.MAX_VALUE;
                    String unvId = "" + lastUnverifiedSocketId;
                    // The key attachment is the only link from a channel back to its id.
                    // processClosePending, deviceDisconnected and deviceVerified all rely on it.
                    newKey.attach(unvId);

                    synchronized (unverifiedSockets) {
                        unverifiedSockets.put(unvId, client);
                    }
                    log.trace("Connected device with temp id: " + unvId);


                } else if (key.isReadable()) {
                    SocketChannel client = (SocketChannel) key.channel();
                    if (processClosePending(client, key))
                        continue;

                    // read data
                    int numRead;
                    ByteBuffer buffer = ByteBuffer.allocate(BufferSize);
                    try {
                        numRead = client.read(buffer);
                        if (numRead != -1)
                            buffer.limit(numRead); // limits the buffer to the number of bytes actually read
                    } catch (IOException exception)   //In some rare cases even already closed connection here go into exception due to on the fly closing of connections
                    {
                        log.trace("IOException while reading buffer:" + exception.getMessage());

                        deviceDisconnected((String) key.attachment(), client);
                        key.cancel();
                        client.close();
                        continue;
                    }//got exception while reading buffer
                    catch (Exception exception)   //In some rare cases even already closed connection here go into exception due to on the fly closing of connections
                    {

                        if( log.isDebugEnabled() )
                            log.error("Exception while reading buffer", exception);
                        else
                            log.error("Exception while reading buffer:" + exception.getMessage());

                        deviceDisconnected((String) key.attachment(), client);
                        key.cancel();
                        client.close();
                        continue;
                    }//got exception while reading buffer

                    // -1 means the peer closed the connection.
                    if (numRead == -1)
                    {
                        deviceDisconnected((String) key.attachment(), client);
                        key.cancel();
                        client.close();
                        continue;
                    }//no data to read (closed)

                    log.trace("SB received from device: " + numRead);

                    // send received data to receiver
                    receiver.receivedData(client.socket().getInetAddress().getHostAddress(), key.attachment().toString(), buffer);
                } else if (key.isWritable()) {
                    SocketChannel socket = (SocketChannel) key.channel();
                    try {
                        int writeInterest = 0;
                        synchronized (pendingData) {
                            List<ByteBuffer> queue = pendingData.get(socket);
                            if (queue == null) {
                                continue;
                            }

                            if (!queue.isEmpty()) {
                                ByteBuffer buffer = queue.get(0);
                                log.trace("Sending pending: " + buffer.remaining());
                                // Writes only the head buffer on each writable event. A partial
                                // write leaves that buffer at the head with its position advanced,
                                // so byte order within the queue is kept.
                                socket.write(buffer);
                                log.trace("SB sent to device: " + buffer.position());
                                if (buffer.remaining() == 0) {
                                    queue.remove(0);
                                }
                            }

                            if (!queue.isEmpty()) {
                                writeInterest = SelectionKey.OP_WRITE;
                            }
                            // Interest is reset to read, plus write only while buffers remain
                            // queued, so writable events stop once the queue is drained.
                            key.interestOps(SelectionKey.OP_READ + writeInterest);
                        }
                        if(processClosePending(socket, key))
                            continue;

                    } catch (Exception exception) {
                        String id = (String)key.attachment();
                        log.debug("Recovered from exception " + exception.getMessage() + " : closing connection with the device: " + id);
                        boolean current;
                        synchronized (unverifiedSockets) {
                            current = unverifiedSockets.remove(id, socket);
                        }

                        synchronized (sockets) {
                            current |= sockets.remove(id, socket);
                        }

                        synchronized (pendingData) {
                            pendingData.remove(socket);
                        }

                        synchronized (closePending) {
                            closePending.remove(key.channel());
                        }

                        key.cancel();
                        socket.close();
                        // Here the receiver is notified whether the id was verified or not, unless
                        // deviceVerified has rebound the id to a newer connection of the device.
                        if (current) {
                            receiver.deviceDisconnected(id);
                        }
                    }

                }
            }catch(CancelledKeyException ex){
                //based on logs happens only when multiple devices are connected at the same time and in that case
                //it's not a problem that this exception label key as removed (removing keys is not atomic operation but this is voided with ignoring of canceled key
                log.debug("Attempt to use selection key that is no longer valid: " + ex.getMessage());

            }
        }

    }

    /**
     * The receiver is told only about verified ids. An unverified temp id is only logged. An id that
     * deviceVerified has rebound to a newer connection of the device stays with that connection.
     */
    private void deviceDisconnected(String deviceId, SocketChannel channel) {
        SocketChannel sock;
        synchronized (sockets) {
            sock = sockets.remove(deviceId, channel) ? channel : null;
        }
        if (sock != null) {
            synchronized (closePending) {
                closePending.remove(sock);
            }
            receiver.deviceDisconnected(deviceId);
        }

        synchronized (unverifiedSockets) {
            sock = unverifiedSockets.remove(deviceId, channel) ? channel : null;
        }
        if (sock != null) {
            synchronized (closePending) {
                closePending.remove(sock);
            }
            log.trace("Disconnected device with temp id: " + deviceId);
        }

    }

    @Override
    public void close(String deviceId) {
        SocketChannel sock = null;

        synchronized (sockets) {
            sock = sockets.get(deviceId);
        }
        if (sock != null) {
            addToClosePending(deviceId, sock);
        }
        synchronized (unverifiedSockets) {
            sock = unverifiedSockets.get(deviceId);
        }
        if (sock != null) {
            addToClosePending(deviceId, sock);
        }
    }

    private void addToClosePending(String deviceId, SocketChannel sock) {
        // The close runs on the network thread in processClosePending, the next time this key is
        // handled for read or write. The empty send queues an empty buffer, so the key becomes
        // writable even when the device sends nothing more.
        synchronized (closePending) {
            closePending.add(sock); //primary put because after sending the queuing it's theoretically possible due to all the threading madness that it closes the socket before getting here
        }
        send(deviceId, new byte[]{});
    }

    @Autowired
    public ServerBackend(ServerBackendReceiverInterface receiver, @Value("${GDConnection.listenAddress}") String ip, @Value("${GDConnection.listenPort}") int port, @Value("${GDConnection.backlog:1024}") int backlog,
                         @Value("${GDConnection.connectionCheckAlivePeriod:900}") int checkPeriodSeconds)
    {
        this.receiver = receiver;

        IPAddress = ip;
        Port = port;
        this.backlog = backlog;
        this.checkPeriodSeconds = checkPeriodSeconds;

        try
        {
            selector = Selector.open();
            networkThread.start();
        } catch (Exception exception) {
            log.error("Error while starting ServerBackend threads",exception);
            // Without a selector no connection can be served, so startup stops the JVM.
            System.exit(1);
        }
    }

    @Override
    public synchronized void send(String id, byte[] data) {
        // the device may not be verified yet, so unverified sockets are checked as well
        SocketChannel socket;
        synchronized (sockets) {
            socket = sockets.get(id);
        }
        if (socket == null) {
            synchronized (unverifiedSockets) {
                socket = unverifiedSockets.get(id);
            }
        }

        if (socket == null) {
            log.info("Cannot send to " + id + " (socket=null)");
            return;
        }

        SelectionKey key = socket.keyFor(selector);
        if (key == null) {
            log.warn("Cannot send to " + id + " (no key for selector)");
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        int bytesSent = 0;
        // data not written in full is queued as pending and sent once the socket is writable;
        // while earlier data is still queued, all of the new data is queued behind it
        try {
            boolean queued;
            synchronized (pendingData) {
                List<ByteBuffer> queue = pendingData.get(socket);
                queued = queue != null && !queue.isEmpty();
            }
            if (!queued) {
                bytesSent = socket.write(byteBuffer);
            }
            log.trace("Bytes written:" + bytesSent + "/" + data.length);

        } catch (IOException e) {
            log.warn("Could not write data to:" + id + ",remaining:" + byteBuffer.remaining() + "caught IOException, message=" + e.getMessage());

        } finally {
            log.trace("Remaining/bytesSent/length:" + byteBuffer.remaining() + "/" + bytesSent + "/" + data.length);
            // An empty send (from close) is queued too, so the writable branch runs the close.
            if (byteBuffer.hasRemaining() || data.length == 0) {
                synchronized (pendingData) {
                    // creates pending queue for unsent data to send
                    List<ByteBuffer> queue = pendingData.get(socket);
                    if (queue == null) {
                        queue = new ArrayList<>();
                        pendingData.put(socket, queue);
                    }
                    queue.add(byteBuffer);
                    log.trace("Added to pending data:" + id + ", remaining:" + byteBuffer.remaining());
                }
                // Replaces the interest set with write only, so reads on this socket pause until
                // the writable branch adds OP_READ back. wakeup makes a select that is already
                // blocked pick up the new interest set.
                key.interestOps(SelectionKey.OP_WRITE);
                selector.wakeup();
            } else {
                log.trace("All data already send id:" + id + ", size=" + bytesSent);
            }
        }

    }

    @Override
    public void deviceVerified(String oldId, String newId) {
        synchronized (unverifiedSockets) {
            SocketChannel socket = unverifiedSockets.get(oldId);
            // The old id is already gone, for example closed, so there is nothing to rebind.
            if (socket == null) {
                return;
            }
            SelectionKey key = socket.keyFor(selector);
            // The key is reattached before the map move, so later lookups by attachment find the id
            // in sockets.
            key.attach(newId);
            unverifiedSockets.remove(oldId);
            synchronized (sockets) {
                sockets.put(newId, socket);
            }
        }
    }
}
