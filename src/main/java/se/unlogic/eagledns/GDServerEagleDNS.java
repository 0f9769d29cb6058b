/*
 * Runs a small authoritative DNS responder over UDP. start reads the listen address, port and TTL
 * from an XML config, binds the socket and hands it to a daemon thread that runs serve. serve
 * takes one datagram at a time, passes the parsed query to answer and sends the resulting wire
 * bytes back to the sender's address. The socket and TTL are set in start and then read by that
 * thread, so both setters must be called before start. close ends the loop by closing the shared
 * socket.
 */
package se.unlogic.eagledns;

import com.weldenor.gdserver.service.DomainNameService;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * DNS server over UDP for the devices' domain names: an A query is answered with the address the
 * DomainNameService resolves, NXDOMAIN when it resolves none. Address, port and TTL come from the
 * config file (the path as given, else the copy in src/main/resources).
 */
public class GDServerEagleDNS {

	private static Logger log = Logger.getLogger(GDServerEagleDNS.class);

	/**
	 * Relative, so the fallback lookup resolves against the process's working directory.
	 */
	private static final String RESOURCES_DIR = "src/main/resources";

	private DomainNameService domainNameService;
	private String configFilePath;
	private long ttl;
	private DatagramSocket socket;

	public void setDomainNameService(DomainNameService domainNameService) {
		this.domainNameService = domainNameService;
	}

	public void setConfigFilePath(String configFilePath) {
		this.configFilePath = configFilePath;
	}

	public void start() throws Exception {
		// The path is tried as given first and then under RESOURCES_DIR; if neither exists, parse
		// throws and start fails.
		File configFile = new File(configFilePath);
		if (!configFile.exists()) {
			configFile = new File(RESOURCES_DIR, configFilePath);
		}
		Document config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);
		// Only the first element of each name is read; a missing element makes item(0) null and
		// start throws before any socket is opened.
		String address = config.getElementsByTagName("address").item(0).getTextContent().trim();
		int port = Integer.parseInt(config.getElementsByTagName("port").item(0).getTextContent().trim());
		// The TTL is in seconds, as DNS defines it, and is stamped on every A record that answer
		// builds.
		ttl = Long.parseLong(config.getElementsByTagName("ttl").item(0).getTextContent().trim());

		// Binding throws here if the address is not local or the port is taken, so no thread is
		// started in that case.
		socket = new DatagramSocket(new InetSocketAddress(address, port));
		Thread thread = new Thread(this::serve, "GDServerEagleDNS");
		// A daemon thread, so a running listener does not by itself keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		log.info("DNS server listening on " + address + ":" + port);
	}

	private void serve() {
		// 512 bytes is the classic size limit for a DNS message over UDP; receive silently
		// truncates anything longer to this buffer.
		byte[] buffer = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				// Only the received length is copied, because the buffer is reused and its tail
				// can still hold bytes from an earlier, longer query.
				byte[] response = answer(new Message(Arrays.copyOf(packet.getData(), packet.getLength())));
				socket.send(new DatagramPacket(response, response.length, packet.getSocketAddress()));
			} catch (SocketException e) {
				log.debug("DNS socket closed: " + e.getMessage());
			} catch (Exception e) {
				log.warn("Cannot answer DNS query: " + e.getMessage());
			}
		}
	}

	private byte[] answer(Message query) throws Exception {
		// The response reuses the query's ID so the client can match it to its request; QR marks
		// it as a response and AA as authoritative.
		Message response = new Message(query.getHeader().getID());
		response.getHeader().setFlag(Flags.QR);
		response.getHeader().setFlag(Flags.AA);
		Record question = query.getQuestion();
		response.addRecord(question, Section.QUESTION);
		// The name is looked up for every query type, so an unknown name gets NXDOMAIN whatever
		// type was asked.
		String address = domainNameService.resolve(question.getName().toString());
		if (address == null) {
			response.getHeader().setRcode(Rcode.NXDOMAIN);
		} else if (question.getType() == Type.A || question.getType() == Type.ANY) {
			response.addRecord(new ARecord(question.getName(), DClass.IN, ttl, InetAddress.getByName(address)), Section.ANSWER);
		}
		return response.toWire();
	}

	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}
}
