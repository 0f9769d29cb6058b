package belrabex.tcpclient;

import belrabex.GDErrorCode;
import belrabex.TCPProxy.TCPProxyInterface;
import belrabex.TCPProxy.TCPProxyResponseInterface;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Non-blocking TCP client. Only the network thread touches the selector; other threads queue
 * ChangeRequests for it.
 */
@Component("tcpClient")
public class TCPClient implements TCPProxyInterface {
	private static Logger log = Logger.getLogger(TCPClient.class);

	/**
	 * The key is replaced once the connection completes and the channel switches to reads.
	 */
	public class TcpClientSession {
		public long sessionId;
		public TCPProxyResponseInterface responseInterface;
		public SelectionKey key;
		public SocketChannel socket;
	};

	public class ChangeRequest {
		public static final int REGISTER = 1;
		public static final int CHANGEOPS = 2;

		// connection details
		public SocketChannel socket;
		public int type;
		public int ops;

		// session specific data
		public TcpClientSession session;

		public ChangeRequest(SocketChannel socket, int type, int ops,
				TcpClientSession session) {
			this.socket = socket;
			this.type = type;
			this.ops = ops;
			this.session = session;
		}
	}

	// The channel selector
	private Selector selector;

	/**
	 * Cleared by beanDestroyed. The loop checks it before every pass.
	 */
	volatile boolean running = true;

	/**
	 * Reads take at most 2048 bytes. Longer data arrives over several received calls.
	 */
	final int BufferSize = 2048;

	// A list of ChangeRequest instances
	private List<ChangeRequest> changeRequests = new LinkedList<ChangeRequest>();

	/**
	 * Synchronized because both caller threads and the network thread use it.
	 */
	private Map<Long, TcpClientSession> sessions = Collections
			.synchronizedMap(new HashMap<Long, TcpClientSession>());

	private SessionNoGen sessionNoGen;

	@Autowired
	public TCPClient(SessionNoGen sessionNoGen) {
		this.sessionNoGen = sessionNoGen;

		try {
			this.selector = SelectorProvider.provider().openSelector();
			// The thread starts only if the selector opened.
			networkThread.start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public long connect(String deviceId, String dstAddress, int dstPort,
			TCPProxyResponseInterface responseHandler) {
		log.trace("start connect deviceId=" + deviceId + ", dstAddress="
				+ dstAddress + ", dstPort=" + dstPort + ", responseHandler="
				+ responseHandler);
		TcpClientSession session = new TcpClientSession();
		session.sessionId = sessionNoGen.generateSessionNo();
		session.responseInterface = responseHandler;
		try {
			session.socket = SocketChannel.open();
			session.socket.configureBlocking(false);

			// A non-blocking connect usually returns before completing. runLoop finishes it on
			// OP_CONNECT.
			session.socket.connect(new InetSocketAddress(dstAddress, dstPort));

			// Registration is queued because register blocks while the network thread is inside
			// select. With no wakeup, it can wait up to the 1000 ms select timeout.
			synchronized (changeRequests) {
				changeRequests.add(new ChangeRequest(session.socket,
						ChangeRequest.REGISTER, SelectionKey.OP_CONNECT,
						session));
			}
		} catch (IOException | UnresolvedAddressException e) {
			log.error("Error conecting to server: address=" + dstAddress
					+ ", port=" + dstPort + ": " + e.getMessage());
			if(log.isDebugEnabled()) {
				e.printStackTrace();
			}
			// No session is kept for a connection that could not be started; 0 tells the caller.
			try {
				if (session.socket != null)
					session.socket.close();
			} catch (IOException closeException) {
			}
			return 0;
		}

		// The id is returned before the connection completes. accepted signals completion.
		sessions.put(session.sessionId, session);

		return session.sessionId;
	}

	@PreDestroy
	public void beanDestroyed() {
		// Flag first, then wake select and interrupt, so the loop sees the flag and exits. join
		// waits for it.
		running = false;
		this.selector.wakeup();
		networkThread.interrupt();
		try {
			networkThread.join();
			// Once the thread has stopped, the sessions still open are ended and the selector
			// released.
			for (TcpClientSession session : sessions.values().toArray(new TcpClientSession[0]))
				disconnect(session);
			this.selector.close();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Network thread running the selector loop
	private Thread networkThread = new Thread() {

		@Override
		public void run() {
			super.setName("GDServerBackendCommThread");
			log.debug("TCPClient.networkThread started");
			try {
				while (running) {
					runLoop();
				}
			} catch (InterruptedException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			log.debug("TCPClient.networkThread stopped");
		}
	};

	@SuppressWarnings("static-access")
	private void runLoop() throws Exception {
		// Process any pending changes
		synchronized (this.changeRequests) {
			Iterator<ChangeRequest> changes = this.changeRequests.iterator();
			while (changes.hasNext()) {
				ChangeRequest change = changes.next();
				switch (change.type) {
				case ChangeRequest.CHANGEOPS:
					SelectionKey key = change.socket.keyFor(this.selector);
					key.interestOps(change.ops);
					break;
				case ChangeRequest.REGISTER:
					try {
						change.session.key = change.socket.register(this.selector,
								change.ops);
						change.session.key.attach(change.session);
					} catch (ClosedChannelException e) {
						// The session was disconnected before its registration.
					}
					break;
				}
			}
			this.changeRequests.clear();
		}

		// Wait for an event on one of the registered channels
		this.selector.select(1000);

		// Iterate over the set of keys for which events are available
		Set<SelectionKey> keys = selector.selectedKeys();
		Iterator<SelectionKey> i = keys.iterator();
		while (i.hasNext()) { // check all events on all keys
			SelectionKey key = i.next();
			// Removed so the same event is not handled again on the next pass.
			i.remove();

			if (key.isConnectable()) {
				TcpClientSession session = (TcpClientSession) key.attachment();
				if (session.socket.isConnectionPending()) {
					try {
						session.socket.finishConnect();
					} catch (IOException e) {
						// A refused connection ends that session like a read failure, not the
						// network thread.
						log.debug("Connection failed for session " + session.sessionId + ": " + e.getMessage());
						disconnect(session);
						continue;
					}
				}

				log.trace("socket connected");
				session.responseInterface.accepted(session.sessionId); // inform
																		// user
																		// of
																		// session
																		// id
				session.key = session.socket.register(selector,
						SelectionKey.OP_READ);
				// Registering an already registered channel returns its existing key with the
				// interest set replaced by OP_READ. The session is attached again.
				session.key.attach(session);
			}

			if (key.isReadable()) { // received data
				SocketChannel client = (SocketChannel) key.channel();
				TcpClientSession session = (TcpClientSession) key.attachment();
				ByteBuffer buffer = ByteBuffer.allocate(BufferSize); // create
																		// buffer
																		// to
																		// read
																		// into
				int numRead;
				try {
					numRead = client.read(buffer); // get data from device
					// -1 means the peer closed, so the limit is set only for a real byte count.
					if (numRead != -1) {
						buffer.limit(numRead); // set limit of data read
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					// Disconnect
					disconnect(session);
					// A read failure is treated as a disconnect.
					continue;
				}

				if (numRead == -1) { // we have disconnected
					disconnect(session);
				} else { // we have received data
					// Copies exactly the bytes read. A 0-byte read delivers an empty array.
					byte[] ret = new byte[numRead];
					buffer.rewind();
					buffer.get(ret, 0, numRead); // get buffer content

					session.responseInterface.received(session.sessionId, ret);
				}
			}
		}
	}

	@Override
	public GDErrorCode send(long sessionId, byte[] data) {
		log.trace("start send: sessionId=" + sessionId + ", data="
				+ new String(data));

		// Unknown or already disconnected ids give WrongSessionID.
		TcpClientSession session = sessions.get(sessionId);
		if (session == null)
			return GDErrorCode.WrongSessionID;

		try {
			session.socket.write(ByteBuffer.wrap(data));
		} catch (IOException e) {
			e.printStackTrace();
			return GDErrorCode.Error;
		}

		return GDErrorCode.NoError;
	}

	/**
	 * Called from the network thread and from callers of disconnect. closed is reported before the
	 * session is removed and the socket closed.
	 */
	private void disconnect(TcpClientSession session) {
		// Disconnect
		if (session.responseInterface != null)
			session.responseInterface.closed(session.sessionId); // inform
																	// user
		sessions.remove(session.sessionId);
		// A cancelled key leaves the selector on its next select. The key is null until the
		// network thread has registered the session.
		if (session.key != null)
			session.key.cancel(); // remove key
		try {
			session.socket.close(); // close socket
		} catch (IOException e) {
		}
	}

	@Override
	public GDErrorCode disconnect(long sessionId) {
		log.trace("start disconnect: sessionId=" + sessionId);
		TcpClientSession session = sessions.get(sessionId);
		if (session == null)
			return GDErrorCode.WrongSessionID;

		disconnect(session);

		return GDErrorCode.NoError;
	}
}
