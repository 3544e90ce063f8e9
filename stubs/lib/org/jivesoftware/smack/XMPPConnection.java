/*
 * Stand-in for the Smack subset this app calls, written for this project from its callers
 * (NotificationService, core/ComponentManager, util/XMPPUtil, the task classes,
 * application/MingxinpianApp, StreamManagement) and RFC 6120/6121, XEP-0078 (non-SASL
 * authentication), XEP-0199 (ping) and XEP-0198 version 2 as StreamManagement writes it.
 *
 * A plain TCP connection (no TLS, no SASL, no compression): connect() opens the stream and reads
 * the server's features, login() authenticates with jabber:iq:auth, loads the roster and sends the
 * initial presence. A reader thread parses the incoming stanzas and hands them to the packet
 * listeners whose filter accepts them. The connection never reconnects by itself; the connection
 * listeners learn that the stream ended and the app reconnects with the same object.
 * The modified Smack's own members are here too: a list of packets kept to be sent later
 * (addPacket, getPackets), and the stanzas sent while stream management is on (getPacketQueue,
 * keyed by their number), with the number of stanzas received (getServerPacketCount) and the
 * stream id (getStreamID).
 */
package org.jivesoftware.smack;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketParser;
import org.jivesoftware.smack.packet.Ping;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMPPConnection {

	/** How long connect waits for the server's stream header and a request for its reply, in ms. */
	private static final int REPLY_TIMEOUT = 5000;

	private static final String STREAMS_NAMESPACE = "http://etherx.jabber.org/streams";
	private static final String AUTH_NAMESPACE = "jabber:iq:auth";

	private static final AtomicLong connectionCounter = new AtomicLong();

	private final ConnectionConfiguration config;
	private final String idPrefix;
	private final AtomicLong idCounter = new AtomicLong();

	/** Guards socket, writer and the state flags. */
	private final Object lock = new Object();
	private Socket socket;
	private Writer writer;
	private volatile boolean connected;
	private volatile boolean authenticated;
	private volatile String streamID;
	private volatile boolean smOffered;
	private volatile boolean smEnabled;
	private volatile long serverPacketCount;
	private long clientPacketCount;

	private Roster roster;

	private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final List<ListenerWrapper> packetListeners = new CopyOnWriteArrayList<ListenerWrapper>();
	private final List<Packet> packets = new CopyOnWriteArrayList<Packet>();
	private final Map<Long, Packet> packetQueue = new ConcurrentHashMap<Long, Packet>();
	private final Map<String, BlockingQueue<IQ>> replies = new ConcurrentHashMap<String, BlockingQueue<IQ>>();

	public XMPPConnection(ConnectionConfiguration config) {
		this.config = config;
		this.idPrefix = Long.toString(new Random().nextInt(0x1000000) + 0x1000000L, 36) + "-";
	}

	public ConnectionConfiguration getConfiguration() {
		return config;
	}

	/**
	 * Opens the socket and the stream and reads the server's stream header and features, then
	 * starts the reader thread.
	 */
	public void connect() throws XMPPException {
		Socket s = null;
		try {
			s = new Socket(config.getHost(), config.getPort());
			s.setSoTimeout(REPLY_TIMEOUT);
			Writer w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new InputStreamReader(s.getInputStream(), "UTF-8"));

			w.write("<?xml version='1.0' encoding='UTF-8'?><stream:stream to=\""
					+ escape(config.getServiceName())
					+ "\" xmlns=\"jabber:client\" xmlns:stream=\"" + STREAMS_NAMESPACE
					+ "\" version=\"1.0\">");
			w.flush();

			while (parser.next() != XmlPullParser.START_TAG) {
			}
			if (!"stream".equals(parser.getName()) || !STREAMS_NAMESPACE.equals(parser.getNamespace())) {
				throw new XMPPException("The server did not open an XMPP stream.");
			}
			String id = parser.getAttributeValue("", "id");
			boolean sm = false;
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
					throw new XMPPException("The server closed the stream.");
				}
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("error".equals(parser.getName()) && STREAMS_NAMESPACE.equals(parser.getNamespace())) {
					throw new XMPPException(PacketParser.parseStreamError(parser));
				}
				if ("features".equals(parser.getName()) && STREAMS_NAMESPACE.equals(parser.getNamespace())) {
					int depth = parser.getDepth();
					while (true) {
						event = parser.next();
						if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
							break;
						}
						if (event == XmlPullParser.START_TAG) {
							if ("sm".equals(parser.getName())
									&& StreamManagement.SM_NAMESPACE_STRING.equals(parser.getNamespace())) {
								sm = true;
							}
							skip(parser);
						}
					}
					break;
				}
				skip(parser);
			}
			s.setSoTimeout(0);

			synchronized (lock) {
				socket = s;
				writer = w;
				streamID = id;
				smOffered = sm;
				smEnabled = false;
				serverPacketCount = 0;
				clientPacketCount = 0;
				packetQueue.clear();
				authenticated = false;
				connected = true;
			}
			final Socket readerSocket = s;
			final XmlPullParser readerParser = parser;
			Thread reader = new Thread("Smack Packet Reader (" + connectionCounter.incrementAndGet() + ")") {
				public void run() {
					readPackets(readerSocket, readerParser);
				}
			};
			reader.setDaemon(true);
			reader.start();
		} catch (XMPPException e) {
			close(s);
			throw e;
		} catch (IOException e) {
			close(s);
			throw new XMPPException("Could not connect to " + config.getHost() + ":" + config.getPort(), e);
		} catch (XmlPullParserException e) {
			close(s);
			throw new XMPPException("Could not read the server's stream", e);
		}
	}

	/**
	 * Authenticates with jabber:iq:auth (XEP-0078), sending the password as plain text, then
	 * requests the roster and sends the initial presence.
	 */
	public void login(String username, String password, String resource) throws XMPPException {
		if (!connected) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (authenticated) {
			throw new IllegalStateException("Already logged in to server.");
		}
		request(new AuthIQ(IQ.Type.GET, username, null, null));
		request(new AuthIQ(IQ.Type.SET, username, password, resource));
		config.setLoginInfo(username, password, resource);
		authenticated = true;

		if (roster == null) {
			roster = new Roster(this);
		}
		try {
			IQ result = request(new RosterPacket());
			if (result instanceof RosterPacket) {
				roster.setItems(((RosterPacket) result).getRosterItems());
			}
		} catch (XMPPException e) {
			// The roster stays as it was; later pushes still update it.
		}
		sendPacket(new Presence(Presence.Type.available));
		if (smOffered) {
			StreamManagement.sendEnable(this);
		}
	}

	/**
	 * Ends the stream with an unavailable presence and closes the socket. The connection listeners
	 * are not called.
	 */
	public void disconnect() {
		Socket s;
		synchronized (lock) {
			s = socket;
			if (s == null) {
				return;
			}
			try {
				writer.write(new Presence(Presence.Type.unavailable).toXML());
				writer.write("</stream:stream>");
				writer.flush();
			} catch (IOException e) {
				// The socket is closed below anyway.
			}
			socket = null;
			writer = null;
			connected = false;
			authenticated = false;
		}
		close(s);
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * The roster loaded at login and kept up to date by the server's pushes; null before the first
	 * login.
	 */
	public Roster getRoster() {
		return roster;
	}

	/**
	 * Writes the packet to the stream. Throws IllegalStateException when the connection is not
	 * open or the write fails; a failed write also closes the socket, so the listeners learn that
	 * the connection is lost.
	 */
	public void sendPacket(Packet packet) {
		synchronized (lock) {
			if (!connected || writer == null) {
				throw new IllegalStateException("Not connected to server.");
			}
			try {
				writer.write(packet.toXML());
				writer.flush();
			} catch (IOException e) {
				close(socket);
				throw new IllegalStateException("Could not send the packet.", e);
			}
			if (smEnabled && (packet instanceof Message || packet instanceof Presence || packet instanceof IQ)) {
				clientPacketCount++;
				packetQueue.put(clientPacketCount, packet);
			}
		}
	}

	/**
	 * Sends an iq and waits for its result. Throws XMPPException for an error reply or when none
	 * comes in time.
	 */
	IQ request(IQ iq) throws XMPPException {
		if (iq.getPacketID() == null) {
			iq.setPacketID(idPrefix + idCounter.incrementAndGet());
		}
		String id = iq.getPacketID();
		BlockingQueue<IQ> reply = new ArrayBlockingQueue<IQ>(1);
		replies.put(id, reply);
		try {
			sendPacket(iq);
			IQ result = reply.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
			if (result == null) {
				throw new XMPPException("No response from the server.");
			}
			if (result.getType() == IQ.Type.ERROR) {
				throw new XMPPException(result.getError());
			}
			return result;
		} catch (InterruptedException e) {
			throw new XMPPException("Interrupted while waiting for the server.", e);
		} finally {
			replies.remove(id);
		}
	}

	/**
	 * Registers a listener for the packets the filter accepts (all packets when it is null). The
	 * same listener with an equal filter is kept only once.
	 */
	public void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
		synchronized (packetListeners) {
			for (ListenerWrapper wrapper : packetListeners) {
				if (wrapper.listener == packetListener
						&& (wrapper.filter == null ? packetFilter == null : wrapper.filter.equals(packetFilter))) {
					return;
				}
			}
			packetListeners.add(new ListenerWrapper(packetListener, packetFilter));
		}
	}

	public void removePacketListener(PacketListener packetListener) {
		synchronized (packetListeners) {
			for (ListenerWrapper wrapper : packetListeners) {
				if (wrapper.listener == packetListener) {
					packetListeners.remove(wrapper);
				}
			}
		}
	}

	public void removeAllPacketListener() {
		packetListeners.clear();
	}

	public void addConnectionListener(ConnectionListener connectionListener) {
		if (connectionListener != null && !connectionListeners.contains(connectionListener)) {
			connectionListeners.add(connectionListener);
		}
	}

	public void removeConnectionListener(ConnectionListener connectionListener) {
		connectionListeners.remove(connectionListener);
	}

	public void clearConnectListener() {
		connectionListeners.clear();
	}

	/**
	 * Keeps a packet to be sent later, when the connection is back.
	 */
	public void addPacket(Packet packet) {
		packets.add(packet);
	}

	/**
	 * The packets kept by addPacket; the caller clears the list once it has sent them.
	 */
	public List<Packet> getPackets() {
		return packets;
	}

	/**
	 * The stanzas sent since stream management was enabled that the server has not acknowledged,
	 * keyed by their number in the stream (1 for the first).
	 */
	public Map<Long, Packet> getPacketQueue() {
		return packetQueue;
	}

	/**
	 * The number of stanzas received since stream management was enabled.
	 */
	public long getServerPacketCount() {
		return serverPacketCount;
	}

	/**
	 * The id of the current stream, from the server's stream header.
	 */
	public String getStreamID() {
		return streamID;
	}

	private void readPackets(Socket s, XmlPullParser parser) {
		Exception error = null;
		try {
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
					// </stream:stream>
					break;
				}
				if (event == XmlPullParser.END_DOCUMENT) {
					throw new IOException("The stream ended without its closing tag.");
				}
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				String namespace = parser.getNamespace();
				if ("error".equals(name) && STREAMS_NAMESPACE.equals(namespace)) {
					throw new XMPPException(PacketParser.parseStreamError(parser));
				}
				if (StreamManagement.SM_NAMESPACE_STRING.equals(namespace)) {
					String h = parser.getAttributeValue("", "h");
					skip(parser);
					if ("enabled".equals(name)) {
						smEnabled = true;
					} else if ("r".equals(name)) {
						StreamManagement.handleRequest(this);
					} else if ("a".equals(name) && h != null) {
						StreamManagement.handleAnswer(this, Long.valueOf(h));
					}
					continue;
				}
				Packet packet = PacketParser.parseStanza(parser);
				if (packet != null) {
					if (smEnabled) {
						serverPacketCount++;
					}
					processPacket(packet);
				}
			}
		} catch (Exception e) {
			error = e;
		}
		synchronized (lock) {
			if (socket != s) {
				// Closed by disconnect() or replaced by a later connect(): nobody is told.
				return;
			}
			if (error == null) {
				try {
					writer.write("</stream:stream>");
					writer.flush();
				} catch (IOException e) {
					// The socket is closed below anyway.
				}
			}
			socket = null;
			writer = null;
			connected = false;
			authenticated = false;
		}
		close(s);
		for (ConnectionListener listener : connectionListeners) {
			if (error == null) {
				listener.connectionClosed();
			} else {
				listener.connectionClosedOnError(error);
			}
		}
	}

	private void processPacket(Packet packet) {
		if (packet instanceof IQ) {
			IQ iq = (IQ) packet;
			if ((iq.getType() == IQ.Type.RESULT || iq.getType() == IQ.Type.ERROR) && iq.getPacketID() != null) {
				BlockingQueue<IQ> reply = replies.get(iq.getPacketID());
				if (reply != null) {
					reply.offer(iq);
				}
			}
			if (iq.getType() == IQ.Type.SET && iq instanceof RosterPacket) {
				// A roster push (RFC 6121 2.1.6): applied, then acknowledged.
				if (roster != null) {
					roster.update(((RosterPacket) iq).getRosterItems());
				}
				sendPacket(new ResultIQ(iq.getPacketID()));
			} else if (iq.getType() == IQ.Type.GET && iq instanceof Ping) {
				// XEP-0199: a ping from the server is answered with a result.
				ResultIQ result = new ResultIQ(iq.getPacketID());
				result.setTo(iq.getFrom());
				sendPacket(result);
			}
		}
		for (ListenerWrapper wrapper : packetListeners) {
			if (wrapper.filter == null || wrapper.filter.accept(packet)) {
				try {
					wrapper.listener.processPacket(packet);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
		}
	}

	private static void close(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// Nothing left to do.
			}
		}
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static class ListenerWrapper {
		final PacketListener listener;
		final PacketFilter filter;

		ListenerWrapper(PacketListener listener, PacketFilter filter) {
			this.listener = listener;
			this.filter = filter;
		}
	}

	/**
	 * The jabber:iq:auth query of XEP-0078: a get with the user name asks for the fields, a set
	 * with user name, password and resource logs in.
	 */
	private static class AuthIQ extends IQ {
		private final String username;
		private final String password;
		private final String resource;

		AuthIQ(IQ.Type type, String username, String password, String resource) {
			setType(type);
			this.username = username;
			this.password = password;
			this.resource = resource;
		}

		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder("<query xmlns=\"" + AUTH_NAMESPACE + "\">");
			buf.append("<username>").append(escape(username)).append("</username>");
			if (getType() == IQ.Type.SET) {
				buf.append("<password>").append(escape(password)).append("</password>");
				buf.append("<resource>").append(escape(resource)).append("</resource>");
			}
			buf.append("</query>");
			return buf.toString();
		}
	}

	/**
	 * An empty iq result answering a request of the server.
	 */
	private static class ResultIQ extends IQ {
		ResultIQ(String id) {
			setType(IQ.Type.RESULT);
			setPacketID(id);
		}

		public String getChildElementXML() {
			return null;
		}
	}
}
