/*
 * Part of the stand-in backend for the tests and the start (not part of the app): the XMPP side.
 *
 * A small XMPP server (RFC 6120/6121) on 127.0.0.1 that speaks what the app's client
 * (stubs/lib/org/jivesoftware/smack) speaks: a plain stream (no TLS, no SASL) whose features
 * offer jabber:iq:auth (XEP-0078), roster get and roster pushes, the relation presences
 * (subscribe / unsubscribe / unsubscribed, carrying the identity ids), chat routed to the online
 * recipient, and ping (XEP-0199). One thread per connection. A second login of the same user ends
 * the first session with a <conflict/> stream error. Messages to a user who is not online are
 * dropped (RFC 6121 8.5.2.2 allows it); chat is kept for message/history through the Backend in
 * any case.
 *
 * Users are addressed as {userId}@{domain}. The data live behind Backend; the HTTP side calls the
 * public send... methods to push the notices the app handles, in the form written at the top of
 * org.jivesoftware.smack.packet.Message:
 *   <notice xmlns="urn:renrato:notice" type="speak|comment|relation|group" event="..." .../>
 * The identity ids of a subscribe presence come in the form written at the top of
 * org.jivesoftware.smack.packet.Presence:
 *   <identity xmlns="urn:renrato:identity" identityId="..." toId="..." name="..."/>
 */
package stubserver;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmppServer {

	/**
	 * What the XMPP side needs of the store. User ids are the app's user ids; a user's "roster"
	 * is the users with whom one of its identities has a relation.
	 */
	public interface Backend {

		/**
		 * True when secret is the user's login password or the user's current auth token (the app
		 * logs in with either).
		 */
		boolean checkLogin(int userId, String secret);

		/**
		 * The user's roster: every other user with a relation to one of the user's identities,
		 * mapped to "to" (the user follows an identity of theirs), "from" (they follow an identity
		 * of the user) or "both".
		 */
		Map<Integer, String> roster(int userId);

		/**
		 * Records that the user's identity identityId (the user's default identity when null or
		 * empty) follows identity toIdentityId of user toUserId (that user's first identity when
		 * null, empty or "0"). Returns the id of the following identity, or null when nothing was
		 * recorded (unknown user or identity).
		 */
		String follow(int userId, String identityId, int toUserId, String toIdentityId);

		/**
		 * Drops every relation in which an identity of userId follows an identity of otherUserId.
		 */
		void unfollow(int userId, int otherUserId);

		/**
		 * Keeps a chat message for message/history.
		 */
		void chat(int fromUserId, int toUserId, String messageId, String body);
	}

	public static final int DEFAULT_PORT = 5222;
	/** The XMPP domain of the app's release configuration. */
	public static final String DEFAULT_DOMAIN = "chat.app.example";

	private static final String STREAMS_NAMESPACE = "http://etherx.jabber.org/streams";
	private static final String CLIENT_NAMESPACE = "jabber:client";
	private static final String STREAM_ERRORS_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-streams";
	private static final String STANZA_ERRORS_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";
	private static final String AUTH_NAMESPACE = "jabber:iq:auth";
	private static final String ROSTER_NAMESPACE = "jabber:iq:roster";
	private static final String PING_NAMESPACE = "urn:xmpp:ping";
	private static final String NOTICE_NAMESPACE = "urn:renrato:notice";
	private static final String IDENTITY_NAMESPACE = "urn:renrato:identity";

	private final int port;
	private final String domain;
	private final Backend backend;
	private final AtomicLong ids = new AtomicLong();
	/** Authenticated sessions by user id. */
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private final Set<Session> allSessions = ConcurrentHashMap.newKeySet();
	private ServerSocket serverSocket;

	public XmppServer(Backend backend) {
		this(DEFAULT_PORT, backend);
	}

	public XmppServer(int port, Backend backend) {
		this(port, DEFAULT_DOMAIN, backend);
	}

	public XmppServer(int port, String domain, Backend backend) {
		this.port = port;
		this.domain = domain;
		this.backend = backend;
	}

	/**
	 * Binds 127.0.0.1 on the port and accepts connections on a background thread.
	 */
	public synchronized void start() throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		serverSocket = server;
		Thread acceptor = new Thread("xmpp-accept-" + server.getLocalPort()) {
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket socket = server.accept();
						Session session = new Session(socket);
						allSessions.add(session);
						Thread thread = new Thread(session, "xmpp-session-" + socket.getPort());
						thread.setDaemon(true);
						thread.start();
					} catch (IOException e) {
						// Closed by stop(), or one failed accept.
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Stops accepting and closes every session.
	 */
	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				// Already closed.
			}
			serverSocket = null;
		}
		for (Session session : allSessions) {
			session.close();
		}
	}

	/**
	 * The bound port (useful when constructed with port 0).
	 */
	public synchronized int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : port;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * True when the user is logged in and has sent its initial presence.
	 */
	public boolean isOnline(int userId) {
		Session session = sessions.get(userId);
		return session != null && session.available;
	}

	/**
	 * A chat message from one user to another as the server's own (e.g. user 1, the service
	 * account, answering feedback): kept through Backend.chat and delivered when the recipient is
	 * online. Returns whether it was delivered.
	 */
	public boolean sendChat(int fromUserId, int toUserId, String body) {
		String id = nextId();
		backend.chat(fromUserId, toUserId, id, body);
		return deliver(toUserId, "<message type=\"chat\" id=\"" + id + "\" from=\"" + escape(jid(fromUserId))
				+ "\" to=\"" + escape(jid(toUserId)) + "\"><body>" + escape(body) + "</body></message>");
	}

	/**
	 * A new speak by identity senderIdentityId, posted in circle inCircle, or to the identity's
	 * followers when inCircle is null or empty.
	 */
	public boolean sendSpeakNotice(int toUserId, String senderIdentityId, String inCircle) {
		return sendNotice(toUserId, "type", "speak", "senderIdentityId", senderIdentityId,
				"inCircle", inCircle == null ? "" : inCircle);
	}

	/**
	 * A comment or like by identity senderIdentityId on speak speakId; type "1" your speak was
	 * commented, "2" it was liked, "3" a speak you commented got a new comment.
	 */
	public boolean sendCommentNotice(int toUserId, String senderIdentityId, String type, String speakId) {
		return sendNotice(toUserId, "type", "comment", "event", type, "senderIdentityId", senderIdentityId,
				"speakId", speakId);
	}

	/**
	 * "addFollowing": identity identityId now follows one of the user's identities; identityName,
	 * when not empty, is the text the app shows as is (the follower's greeting).
	 */
	public boolean sendFollowNotice(int toUserId, String identityId, String identityName) {
		return sendNotice(toUserId, "type", "relation", "event", "addFollowing", "identityId", identityId,
				"identityName", identityName);
	}

	/**
	 * A circle event: type "destroy" (the circle was dissolved), "addmember" or "removemember"
	 * (memberUserId joined or was removed).
	 */
	public boolean sendCircleNotice(int toUserId, String type, String circleId, int memberUserId) {
		return sendNotice(toUserId, "type", "group", "event", type, "id", circleId,
				"userId", String.valueOf(memberUserId));
	}

	/**
	 * Sends a notice with the given attributes, as name, value, name, value ...; an attribute whose
	 * value is null is left out.
	 */
	private boolean sendNotice(int toUserId, String... attributes) {
		StringBuilder xml = new StringBuilder("<message type=\"normal\" id=\"").append(nextId())
				.append("\" from=\"").append(escape(domain)).append("\" to=\"").append(escape(jid(toUserId)))
				.append("\"><notice xmlns=\"").append(NOTICE_NAMESPACE).append('"');
		for (int i = 0; i < attributes.length; i += 2) {
			if (attributes[i + 1] != null) {
				xml.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
			}
		}
		xml.append("/></message>");
		return deliver(toUserId, xml.toString());
	}

	/**
	 * Sends a message to the user's session if it is available.
	 */
	private boolean deliver(int userId, String xml) {
		Session session = sessions.get(userId);
		return session != null && session.available && session.send(xml);
	}

	/**
	 * Sends the user a roster push with its current subscription to otherUserId.
	 */
	private void pushRoster(int userId, int otherUserId) {
		Session session = sessions.get(userId);
		if (session == null) {
			return;
		}
		String subscription = backend.roster(userId).get(otherUserId);
		session.pushItem(otherUserId, null, subscription == null ? "none" : subscription);
	}

	private String nextId() {
		return "srv" + ids.incrementAndGet();
	}

	private String jid(int userId) {
		return userId + "@" + domain;
	}

	/**
	 * The user id of a JID whose local part is a number; -1 for any other.
	 */
	private static int userIdOf(String jid) {
		if (jid == null) {
			return -1;
		}
		int at = jid.indexOf('@');
		if (at <= 0) {
			return -1;
		}
		try {
			return Integer.parseInt(jid.substring(0, at));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * One client connection.
	 */
	private class Session implements Runnable {
		private final Socket socket;
		private Writer writer;
		private volatile boolean closed;
		/** 0 until the client has logged in. */
		private volatile int userId;
		private String fullJid;
		private volatile boolean available;

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));

				while (parser.next() != XmlPullParser.START_TAG) {
				}
				send("<?xml version='1.0'?><stream:stream xmlns=\"" + CLIENT_NAMESPACE
						+ "\" xmlns:stream=\"" + STREAMS_NAMESPACE + "\" id=\"" + nextId()
						+ "\" from=\"" + escape(domain) + "\" version=\"1.0\">");
				if (!"stream".equals(parser.getName()) || !STREAMS_NAMESPACE.equals(parser.getNamespace())) {
					streamError("invalid-namespace");
					return;
				}
				send("<stream:features><auth xmlns=\"http://jabber.org/features/iq-auth\"/></stream:features>");

				while (!closed) {
					int event = parser.next();
					if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
						// The client closed its stream.
						send("</stream:stream>");
						break;
					}
					if (event == XmlPullParser.END_DOCUMENT) {
						break;
					}
					if (event == XmlPullParser.START_TAG) {
						handle(Element.read(parser));
					}
				}
			} catch (IOException e) {
				// The connection is gone.
			} catch (XmlPullParserException e) {
				streamError("not-well-formed");
			} finally {
				close();
			}
		}

		private void handle(Element stanza) {
			if (userId == 0) {
				Element auth = stanza.child("query", AUTH_NAMESPACE);
				if ("iq".equals(stanza.name) && auth != null) {
					handleAuth(stanza, auth);
				} else if ("iq".equals(stanza.name) || "message".equals(stanza.name)
						|| "presence".equals(stanza.name)) {
					// RFC 6120 4.9.3.12: stanzas before authentication.
					streamError("not-authorized");
				}
				return;
			}
			if ("iq".equals(stanza.name)) {
				handleIq(stanza);
			} else if ("presence".equals(stanza.name)) {
				handlePresence(stanza);
			} else if ("message".equals(stanza.name)) {
				handleMessage(stanza);
			}
		}

		/**
		 * XEP-0078: a get returns the fields (plain password only), a set logs in.
		 */
		private void handleAuth(Element iq, Element query) {
			String type = iq.attribute("type");
			if ("get".equals(type)) {
				reply(iq, "<query xmlns=\"" + AUTH_NAMESPACE + "\"><username>" + escape(query.childText("username"))
						+ "</username><password/><resource/></query>");
			} else if ("set".equals(type)) {
				String username = query.childText("username");
				String password = query.childText("password");
				String resource = query.childText("resource");
				int id;
				try {
					id = Integer.parseInt(username == null ? "" : username.trim());
				} catch (NumberFormatException e) {
					id = 0;
				}
				if (resource == null || resource.length() == 0) {
					replyError(iq, "modify", "not-acceptable");
				} else if (id > 0 && password != null && backend.checkLogin(id, password)) {
					fullJid = jid(id) + "/" + resource;
					userId = id;
					reply(iq, null);
					Session old = sessions.put(id, this);
					if (old != null && old != this) {
						// RFC 6120 7.7.2.2: the new session takes the place of the old one.
						old.streamError("conflict");
					}
				} else {
					replyError(iq, "auth", "not-authorized");
				}
			} else if (!"result".equals(type) && !"error".equals(type)) {
				replyError(iq, "modify", "bad-request");
			}
		}

		private void handleIq(Element iq) {
			String type = iq.attribute("type");
			if ("result".equals(type) || "error".equals(type)) {
				return;
			}
			Element roster = iq.child("query", ROSTER_NAMESPACE);
			if (roster != null && "get".equals(type)) {
				StringBuilder items = new StringBuilder("<query xmlns=\"" + ROSTER_NAMESPACE + "\">");
				for (Map.Entry<Integer, String> entry : backend.roster(userId).entrySet()) {
					items.append("<item jid=\"").append(escape(jid(entry.getKey()))).append("\" subscription=\"")
							.append(escape(entry.getValue())).append("\"/>");
				}
				items.append("</query>");
				reply(iq, items.toString());
			} else if (roster != null && "set".equals(type)) {
				Element item = roster.child("item", ROSTER_NAMESPACE);
				int other = item == null ? -1 : userIdOf(item.attribute("jid"));
				if (other <= 0) {
					replyError(iq, "modify", "bad-request");
				} else if ("remove".equals(item.attribute("subscription"))) {
					// RFC 6121 2.5.2: removing a contact ends the subscriptions both ways.
					backend.unfollow(userId, other);
					backend.unfollow(other, userId);
					reply(iq, null);
					// Pushed as the subscription now held ("none"), the form the app's roster
					// handler reads; it keeps no case for "remove".
					pushRoster(userId, other);
					pushRoster(other, userId);
				} else {
					reply(iq, null);
					String subscription = backend.roster(userId).get(other);
					pushItem(other, item.attribute("name"), subscription == null ? "none" : subscription);
				}
			} else if (iq.child("ping", PING_NAMESPACE) != null && "get".equals(type)) {
				reply(iq, null);
			} else {
				replyError(iq, "cancel", "service-unavailable");
			}
		}

		/**
		 * Presence: available / unavailable mark the session; the subscription types change the
		 * relations and are not forwarded (the app keeps no approval step).
		 */
		private void handlePresence(Element presence) {
			String type = presence.attribute("type");
			if (type == null || "available".equals(type)) {
				available = true;
				return;
			}
			if ("unavailable".equals(type)) {
				available = false;
				return;
			}
			int other = userIdOf(presence.attribute("to"));
			if (other <= 0) {
				return;
			}
			if ("subscribe".equals(type)) {
				Element identity = presence.child("identity", IDENTITY_NAMESPACE);
				String identityId = identity == null ? null : identity.attribute("identityId");
				String toId = identity == null ? null : identity.attribute("toId");
				String name = identity == null ? null : identity.attribute("name");
				String followerIdentityId = backend.follow(userId, identityId, other, toId);
				if (followerIdentityId != null) {
					pushRoster(userId, other);
					pushRoster(other, userId);
					sendFollowNotice(other, followerIdentityId, name);
				}
			} else if ("unsubscribe".equals(type)) {
				backend.unfollow(userId, other);
				pushRoster(userId, other);
				pushRoster(other, userId);
			} else if ("unsubscribed".equals(type)) {
				backend.unfollow(other, userId);
				pushRoster(userId, other);
				pushRoster(other, userId);
			}
		}

		/**
		 * Chat and normal messages go to the addressed user's session with this session's JID as
		 * from; chat with a body is kept through Backend.chat.
		 */
		private void handleMessage(Element message) {
			int other = userIdOf(message.attribute("to"));
			if (other <= 0) {
				return;
			}
			String type = message.attribute("type");
			if ("chat".equals(type)) {
				String body = message.childText("body");
				if (body != null) {
					backend.chat(userId, other, message.attribute("id"), body);
				}
			}
			message.attributes.put("from", fullJid);
			message.attributes.put("to", jid(other));
			deliver(other, message.toXML(CLIENT_NAMESPACE));
		}

		void pushItem(int otherUserId, String name, String subscription) {
			StringBuilder xml = new StringBuilder("<iq type=\"set\" id=\"").append(nextId())
					.append("\" to=\"").append(escape(fullJid)).append("\"><query xmlns=\"").append(ROSTER_NAMESPACE)
					.append("\"><item jid=\"").append(escape(jid(otherUserId))).append('"');
			if (name != null) {
				xml.append(" name=\"").append(escape(name)).append('"');
			}
			xml.append(" subscription=\"").append(escape(subscription)).append("\"/></query></iq>");
			send(xml.toString());
		}

		private void reply(Element iq, String child) {
			StringBuilder xml = new StringBuilder("<iq type=\"result\"");
			if (iq.attribute("id") != null) {
				xml.append(" id=\"").append(escape(iq.attribute("id"))).append('"');
			}
			if (fullJid != null) {
				xml.append(" to=\"").append(escape(fullJid)).append('"');
			}
			if (child == null) {
				xml.append("/>");
			} else {
				xml.append('>').append(child).append("</iq>");
			}
			send(xml.toString());
		}

		private void replyError(Element iq, String errorType, String condition) {
			StringBuilder xml = new StringBuilder("<iq type=\"error\"");
			if (iq.attribute("id") != null) {
				xml.append(" id=\"").append(escape(iq.attribute("id"))).append('"');
			}
			xml.append("><error type=\"").append(errorType).append("\"><").append(condition)
					.append(" xmlns=\"").append(STANZA_ERRORS_NAMESPACE).append("\"/></error></iq>");
			send(xml.toString());
		}

		/**
		 * Ends the stream with an error (RFC 6120 4.9) and closes the connection.
		 */
		void streamError(String condition) {
			send("<stream:error><" + condition + " xmlns=\"" + STREAM_ERRORS_NAMESPACE
					+ "\"/></stream:error></stream:stream>");
			close();
		}

		boolean send(String xml) {
			synchronized (this) {
				if (closed || writer == null) {
					return false;
				}
				try {
					writer.write(xml);
					writer.flush();
					return true;
				} catch (IOException e) {
					close();
					return false;
				}
			}
		}

		void close() {
			closed = true;
			available = false;
			try {
				socket.close();
			} catch (IOException e) {
				// Already closed.
			}
			if (userId != 0) {
				sessions.remove(userId, this);
			}
			allSessions.remove(this);
		}
	}

	/**
	 * A parsed element: name, namespace, attributes without a prefix, and children (elements and
	 * text) in order.
	 */
	private static class Element {
		final String name;
		final String namespace;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Object> children = new ArrayList<Object>();

		Element(String name, String namespace) {
			this.name = name;
			this.namespace = namespace;
		}

		/**
		 * Reads the element whose start tag is the parser's current event, up to its end tag.
		 */
		static Element read(XmlPullParser parser) throws XmlPullParserException, IOException {
			Element element = new Element(parser.getName(), parser.getNamespace());
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String namespace = parser.getAttributeNamespace(i);
				if (namespace == null || namespace.length() == 0) {
					element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
			}
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_TAG) {
					return element;
				}
				if (event == XmlPullParser.START_TAG) {
					element.children.add(read(parser));
				} else if (event == XmlPullParser.TEXT) {
					element.children.add(parser.getText());
				}
			}
		}

		String attribute(String name) {
			return attributes.get(name);
		}

		/**
		 * The first child element of that name in that namespace (any namespace when null).
		 */
		Element child(String name, String namespace) {
			for (Object child : children) {
				if (child instanceof Element) {
					Element element = (Element) child;
					if (element.name.equals(name) && (namespace == null || namespace.equals(element.namespace))) {
						return element;
					}
				}
			}
			return null;
		}

		/**
		 * The text of the first child element of that name, or null when there is none.
		 */
		String childText(String name) {
			Element child = child(name, null);
			if (child == null) {
				return null;
			}
			StringBuilder text = new StringBuilder();
			for (Object part : child.children) {
				if (part instanceof String) {
					text.append(part);
				}
			}
			return text.toString();
		}

		String toXML(String parentNamespace) {
			StringBuilder xml = new StringBuilder("<").append(name);
			if (namespace != null && !namespace.equals(parentNamespace)) {
				xml.append(" xmlns=\"").append(escape(namespace)).append('"');
			}
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
			}
			if (children.isEmpty()) {
				return xml.append("/>").toString();
			}
			xml.append('>');
			for (Object child : children) {
				if (child instanceof Element) {
					xml.append(((Element) child).toXML(namespace));
				} else {
					xml.append(escape((String) child));
				}
			}
			return xml.append("</").append(name).append('>').toString();
		}
	}
}
