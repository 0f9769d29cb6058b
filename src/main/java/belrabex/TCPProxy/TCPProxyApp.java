package belrabex.TCPProxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Each bean instance (prototype scope) owns one listener and relays bytes between the local TCP
 * clients it accepts and proxy sessions. Each client gets its own session id.
 */
@Component
@Scope(value="prototype")
public class TCPProxyApp implements TCPProxyResponseInterface
{
	private static Logger log = Logger.getLogger(TCPProxyApp.class);
	final int BufferSize = 2048;
    final String ListeningAddress = "0.0.0.0";
    long ticks;
    long totalData = 0;
    private String deviceAddress;
    private String dstAddress;
    private int dstPort;
    private int localPort;
    private TCPProxyInterface proxy;
    /**
     * The two maps mirror each other. Both are filled together on accept and emptied together in
     * handleClientClose.
     */
    private Map<SocketChannel, Session> sessions = Collections.synchronizedMap(new HashMap<SocketChannel, Session>());
    private Map<Long, SocketChannel> sockets = Collections.synchronizedMap(new HashMap<Long, SocketChannel>());
	private ServerSocketChannel serverSocket;
	private Selector selector;
	private TCPProxyNotification notification;
	
	@PreDestroy
	public void beanDestroyed()
	{
		// Waking the selector makes the blocked select() return, so the loop sees running == false
		// and closes the server socket.
		running = false;
		this.selector.wakeup();
	}
	
	boolean running = true;
	Thread networkThread;
	class NetworkThread extends Thread
	{
		   public void run() 
		   {
			   super.setName("GDServerTCPProxyThread");
			   try
			   {
					  // Set again here so a thread started after stop() keeps running.
					  running = true;
						while (running)
						{
							 try
							 {
								listen();
							 }
							 catch (CancelledKeyException exception )
							 {
								 exception.printStackTrace();
								      
							 }
						}
						try
						{
							serverSocket.socket().close();
						}
						catch(IOException exception)
						{
							exception.printStackTrace();
						}
				   }
				 catch (Exception e)
				   {		
					   e.printStackTrace();
				   }
		   }  		  
	}
	
	public TCPProxyApp()
	   {
	   }

	public TCPProxyApp(int localPort, String deviceAddress, String dstAddress, int dstPort, TCPProxyInterface proxy, TCPProxyNotification notification)
   {
		this.proxy = proxy;
		this.deviceAddress = deviceAddress;
		this.dstAddress = dstAddress;
		this.dstPort = dstPort;
		this.localPort = localPort;
		this.notification = notification;
   }

	public void setDeviceAddress(String deviceAddress)
	{
		this.deviceAddress = deviceAddress;
	}
	
	public void setDstAddress(String dstAddress)
	{
		this.dstAddress = dstAddress;
	}
	
	public void setDstPort(int dstPort)
	{
		this.dstPort = dstPort;
	}
	
	public void setLocalPort(int localPort)
	{
		this.localPort = localPort;
	}
	
	@Autowired
	@Required
	@Qualifier(value="tcpProxy")
	public void setProxy(TCPProxyInterface proxy)
	{
		this.proxy = proxy;
	}

	public void setNotification(TCPProxyNotification notification)
	{
		this.notification = notification;
	}
    
	public void start()
    {
 		try
   		{
 			serverSocket = ServerSocketChannel.open();
 			// A channel must be non-blocking before it can be registered with a selector.
 			serverSocket.configureBlocking(false);
            // Port 0 lets the system pick a port, which getLocalPort() then reports.
            serverSocket.socket().bind(new InetSocketAddress(ListeningAddress, localPort));	            
			selector = Selector.open();
        	serverSocket.register(selector, SelectionKey.OP_ACCEPT);
   		    networkThread = new NetworkThread();
   		    networkThread.start();
            if (notification != null)
            {
            	notification.serverStarted();
            }
		}
		catch (Exception exception)
		{
			// The caller learns that no listener runs, for example when the port is taken.
			throw new IllegalStateException("TCP proxy listener not started on port " + localPort, exception);
		}
    }
  		
	public void stop()
	{
       // stop all sessions
		running = false;
		this.selector.wakeup();
		networkThread = null;
       	// A copy is walked, as each close removes its client from the map.
       	for (SocketChannel socket : new ArrayList<SocketChannel>(sockets.values()))
       	{
       		closeClientConnection(socket);
       	}
   }
	
	/**
	 * Main network thread routine that listens for network data and forwards it to the appropriate handler
	 * @throws Exception
	 */
	void listen() throws Exception
	{
		selector.select();
		Set<SelectionKey> keys = selector.selectedKeys();
		Iterator<SelectionKey> i = keys.iterator();
		while (i.hasNext())
		{
			SelectionKey key = i.next();
			// The selector never clears its selected set itself. Without this removal the same key
			// would be handled again after the next select().
			i.remove();
			if (key.isAcceptable())
			{
				// A connection was accepted by a ServerSocketChannel.
				Session session = new Session();
				SocketChannel socket;
				// The proxy session is opened before the client is accepted. Its id routes proxy
				// replies back to this socket through the sockets map, which is filled under the
				// lock that accepted(), error() and closed() take, so a reply that comes at once
				// waits for it.
				synchronized (sessions)
				{
					session.id = proxy.connect(deviceAddress, dstAddress, dstPort, this);
					socket = serverSocket.accept();
					// Without a proxy session (the device is gone) the client is let go at once.
					if (session.id == 0)
					{
						socket.close();
						continue;
					}
					socket.configureBlocking(false);
					socket.register(selector, SelectionKey.OP_READ);					
					sessions.put(socket, session);
					sockets.put(session.id, socket);
				}
				if (notification != null)
				{
					notification.clientConnected(((InetSocketAddress) socket.socket().getRemoteSocketAddress()).getAddress().toString());
				}
			}
			else if (key.isReadable())
			{
				SocketChannel socket = (SocketChannel) key.channel();
				Session session = sessions.get(socket);
				// Until accepted() marks the session, incoming bytes stay in the socket. OP_READ
				// stays registered, so the key is selected again later.
				if (!session.accepted)
				{
					continue;
				}
				ByteBuffer buffer = ByteBuffer.allocate(BufferSize);
				int numRead;
				try
				{
					numRead = socket.read(buffer);
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
					handleClientClose(socket);
					key.cancel();
					socket.close();
					continue;
				}
				if (numRead == -1)
				{
					handleClientClose(socket);
					key.channel().close();
					key.cancel();
					continue;
				}
				// Only the bytes actually read are forwarded. For example, 300 bytes read into the
				// 2048-byte buffer give a 300-byte array.
				byte[] array = new byte[numRead];
				System.arraycopy(buffer.array(), 0, array, 0, numRead);
				log.trace("received from client: " + numRead);
				proxy.send(session.id, array);
			}
			else if (key.isWritable())
			{
				SocketChannel socket = (SocketChannel) key.channel();
				synchronized (sessions)
				{
					Session session = sessions.get(socket);
					if (!session.accepted)
					{
						continue;
					}
					List<ByteBuffer> queue = session.buffers;
					if (queue == null)
					{
						queue = new ArrayList<ByteBuffer>();
					}
					if (!queue.isEmpty())
					{
						if (socket.isOpen())
						{
							// One queued buffer is written per writable event. After write(),
							// position() is the count of bytes taken from that buffer; a buffer
							// only partly taken stays first in the queue for the next event.
							try
							{
								socket.write(queue.get(0));
							}
							catch (IOException exception)
							{
								exception.printStackTrace();
								handleClientClose(socket);
								key.cancel();
								socket.close();
								continue;
							}
							log.trace("sent to client: " + queue.get(0).position());
							if (!queue.get(0).hasRemaining())
							{
								queue.remove(0);
							}
						}
						else
						{
							closeClientConnection(socket);
						}
					}
					// Once the queue is empty, interest goes back to OP_READ so an always-writable
					// socket does not keep waking the selector. A close deferred while data was
					// pending is carried out here.
					if (queue.isEmpty())
					{
						if (key.isValid())
						{
							key.interestOps(SelectionKey.OP_READ);
						}
						if (session.closeRequested)
						{
							closeClientConnection(socket);
						}
					}
				}
			}
		}
	}

	private void closeClientConnection(SocketChannel socket)
	{
		// A client that has already left has no socket to close.
		if (socket == null)
			return;
		synchronized (sessions)
		{
			Session session = sessions.get(socket);
			if (session != null)
			{
				List<ByteBuffer> queue =session.buffers;
				// Closing is deferred while data is still queued. The session is flagged and
				// switched to OP_WRITE, and the write branch closes it after the last buffer.
				if ((queue != null) && (!queue.isEmpty()))
				{
					session.closeRequested = true;
					SelectionKey key = socket.keyFor(selector);
					key.interestOps(SelectionKey.OP_WRITE);
					selector.wakeup();
					return;
				}
			}
		}
		try
		{
			socket.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		// The closed channel's key may already be gone from the selector.
		SelectionKey key = socket.keyFor(selector);
		if (key != null)
			key.cancel();
		handleClientClose(socket); 
	}
	
   public void received(long sessionId, byte[] data)
   {
	   if (totalData == 0)
	   {
		   ticks = System.currentTimeMillis();
	   }
	   // Each chunk counts as its length plus 8, so a 100-byte chunk adds 108. The timer starts at
	   // the first chunk after a reset.
	   totalData += (data.length+8);
	   synchronized (sessions)
	   {
		   SocketChannel socket = sockets.get(sessionId);	   
		   Session session = sessions.get(socket);
		   if(session == null)
		   {
			   deviceDisconnected(sessionId);
			   return;
		   }
		   if (session.buffers == null)
		   {
			   session.buffers = new ArrayList<ByteBuffer>();
		   }
		   // The buffer is queued under the same lock the write branch holds, so adding and
		   // removing never overlap.
		   session.buffers.add(ByteBuffer.wrap(data));
		   // Switching to OP_WRITE lets the network thread send the queued data; the wakeup makes a
		   // select already blocked pick up the new interest set. A missing key means the channel is
		   // no longer registered with the selector.
		   SelectionKey key = socket.keyFor(selector);
		   if(key != null)
		   {
			key.interestOps(SelectionKey.OP_WRITE);
			selector.wakeup();
		   }
		   else 
		   {
			deviceDisconnected(sessionId);
		   }
	   }
   }

   private void handleClientClose(SocketChannel socket)
   {
 	  // ticks turns from a start time into elapsed milliseconds. For example, 2,097,152 bytes over
 	  // 4000 ms logs 2048/4 = 512 kB/s. The rate is only logged once at least a full second has
 	  // passed, which avoids dividing by zero.
 	  this.ticks = System.currentTimeMillis() - ticks;
 	  this.log.debug("received bytes: "+totalData+", time: "+ this.ticks/1000);
 	  if(ticks/1000>0)
 		  this.log.debug("at "+ totalData/1024/(this.ticks/1000) +" kB/s");
 	  totalData = 0;
 	  synchronized (sessions)
	   {
		   // Removing the session first makes later calls for the same socket do nothing.
		   Session session = sessions.remove(socket);
		   if (session != null)
		   {
			   sockets.remove(session.id);
			   proxy.disconnect(session.id);
			   if (notification != null && socket != null)
			   {
				   SocketAddress address = socket.socket().getRemoteSocketAddress();
				   if (address != null)
				   {
					   notification.clientDisconnected(address.toString());
				   }
			   }
		   }
	   }
   }

   public void accepted(long sessionId)
   {
	   synchronized (sessions)
	   {
		   SocketChannel socket = sockets.get(sessionId);	   
		   Session session = sessions.get(socket);
		   // Marks the session so its readable and writable events are processed; a client that
		   // has already left has none.
		   if (session == null)
			   return;
		   session.accepted = true;
	   }
	   if (notification != null)
	   {
		   notification.connectionAccepted(dstAddress);
	   }
   }
   
   public void error(long sessionId)
   {
	   synchronized (sessions)
	   {
		   closeClientConnection(sockets.get(sessionId));
	   }
	   if (notification != null)
	   {
		   notification.error();
	   }
   }
   
   public void closed(long sessionId)
   {
	   synchronized (sessions)
	   {
		   closeClientConnection(sockets.get(sessionId));
	   }
	   if (notification != null)
	   {
		   notification.closed();
	   }
   }
   
   public void deviceDisconnected(long sessionId)
   {
	   if (notification != null)
	   {
		   notification.deviceDisconnected();
	   }
   }

   /**
    * @return Bound port of the listener socket.
    */
   public int getLocalPort()
   {
	   return serverSocket.socket().getLocalPort();
   }
}
