package belrabex.GDUpdate;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;

// Receives UDP packets, passes them to the receiver and sends back its response.

public class UpdateServer
{
	private static Logger log = Logger.getLogger(UpdateServer.class);
	private DatagramChannel server;
	private Selector selector;
	UpdateServerCmdInterface receiver = null;
	final int Port;
	final int BufferSize = 2048;
	final String IPAddress;
	volatile boolean running;

    @PreDestroy
	public void beanDestroyed()
	{
		// running is only set when the network thread is started, so with port 0 (no thread, no
		// selector) destroy returns here before touching the null selector.
		if(!running) return;
		running = false;
		// Wakes the blocking select() so listen() returns and the loop sees running false; the
		// interrupt alone does not unblock it.
		selector.wakeup();
		networkThread.interrupt();
		
		try
		{
			networkThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	private Thread networkThread = new Thread()
	{
		public void run()
		{
			super.setName("GDServerBackendCommThread");
			try
			{
				while(running)
				{
					// An error on one packet is logged, and the next packet is served.
					try
					{
						listen();
					}
					catch (IOException | RuntimeException e)
					{
						log.warn("UpdateServer: packet not answered: " + e);
					}
				}
				server.socket().close();
				selector.close();
			}
			catch (InterruptedException e)
			{
				// thread interrupted
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	private void listen() throws Exception
	{
		// select() returns 0 after a wakeup; returning lets the loop recheck running.
		if(selector.select() == 0)
		{
			return;
		}
		
		Set<SelectionKey> keys = selector.selectedKeys();
		Iterator<SelectionKey> i = keys.iterator();
		while(i.hasNext())
		{
			SelectionKey key = i.next();
			// Removing the key is required, otherwise it stays in the selected set and is reported
			// again on the next select.
			i.remove();
			if(key.isReadable() && key.channel() instanceof DatagramChannel)
			{
				DatagramChannel client = (DatagramChannel) key.channel();
				// A datagram longer than BufferSize (2048 bytes) is cut off and the rest is
				// discarded by receive().
				ByteBuffer buffer = ByteBuffer.allocate(BufferSize);
				InetSocketAddress clientAddress = (InetSocketAddress) client.receive(buffer);
				if(clientAddress != null)
				{
					if(receiver != null)
					{
						// The buffer is handed over as filled, not flipped: its position marks the
						// end of the received bytes.
						ByteBuffer response = receiver.process(clientAddress.getAddress().getHostAddress(), buffer);
						if(response != null)
						{
							client.send(response, clientAddress);
						}
					}
				}
			}
		}
	}
	
	public UpdateServer(String ip, int port, UpdateServerCmdInterface receiver)
	{
		log.debug("UpdateServer: ip: " + ip + ", port: " + port + ", receiver: " + receiver);
		this.receiver = receiver;
		IPAddress = ip;
		Port = port;
		// Port 0 disables the server, and no channel, selector or thread is created.
		if(Port == 0)
		{
			log.debug("UpdateServer: disabled, not starting");
			return;
		}
		try
		{
			server = DatagramChannel.open();
			server.socket().setReuseAddress(true);
			server.configureBlocking(false);
			server.socket().setReuseAddress(true);
			server.socket().bind(new InetSocketAddress(IPAddress, Port));
			selector = Selector.open();
			server.register(selector, SelectionKey.OP_READ);
			
			// Started last so the thread only runs once server and selector are set.
			running = true;
			networkThread.start();
		}
		catch (Exception e)
		{
			// A server that cannot listen never serves, so its channel is closed and the failure
			// is thrown to the caller.
			try
			{
				if(server != null)
					server.close();
			}
			catch (IOException closeFailure)
			{
				log.debug("UpdateServer: close failed: " + closeFailure.getMessage());
			}
			throw new IllegalStateException("UpdateServer cannot listen on " + IPAddress + ":" + Port, e);
		}
	}
}
