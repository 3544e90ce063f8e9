/*
 * Stand-in for the Smack subset this app calls, written for this project from its callers and
 * RFC 6120/6121: reads one stanza (message, presence, iq) or a stream error from an
 * XmlPullParser positioned on its start tag into the packet classes of this package. The parser
 * must be namespace aware.
 */
package org.jivesoftware.smack.packet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PacketParser {

	private static final String STANZAS_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";
	private static final String STREAMS_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-streams";

	/**
	 * Reads the stanza whose start tag is the parser's current event; on return the parser is on
	 * its end tag. Returns null for an element that is not a stanza.
	 */
	public static Packet parseStanza(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		String name = parser.getName();
		if ("message".equals(name)) {
			return parseMessage(parser);
		} else if ("presence".equals(name)) {
			return parsePresence(parser);
		} else if ("iq".equals(name)) {
			return parseIQ(parser);
		}
		skip(parser);
		return null;
	}

	/**
	 * Reads a <stream:error/> whose start tag is the parser's current event.
	 */
	public static StreamError parseStreamError(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String code = null;
		String text = null;
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			if ("text".equals(parser.getName())) {
				text = parser.nextText();
			} else {
				if (code == null && STREAMS_NAMESPACE.equals(parser.getNamespace())) {
					code = parser.getName();
				}
				skip(parser);
			}
		}
		return new StreamError(code, text);
	}

	private static void readAttributes(XmlPullParser parser, Packet packet) {
		packet.setPacketID(parser.getAttributeValue("", "id"));
		packet.setTo(parser.getAttributeValue("", "to"));
		packet.setFrom(parser.getAttributeValue("", "from"));
	}

	private static Message parseMessage(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		Message message = new Message(null, Message.Type.fromString(parser.getAttributeValue("", "type")));
		readAttributes(parser, message);
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			String name = parser.getName();
			if ("body".equals(name) && message.getBody() == null) {
				message.setBody(parser.nextText());
			} else if ("notice".equals(name) && Message.NOTICE_NAMESPACE.equals(parser.getNamespace())) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					message.setNoticeAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				skip(parser);
			} else if ("error".equals(name)) {
				message.error = parseErrorCondition(parser);
			} else {
				skip(parser);
			}
		}
		return message;
	}

	private static Presence parsePresence(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		Presence presence = new Presence(Presence.Type.fromString(parser.getAttributeValue("", "type")));
		readAttributes(parser, presence);
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			String name = parser.getName();
			if ("status".equals(name)) {
				presence.setStatus(parser.nextText());
			} else if ("identity".equals(name) && Presence.IDENTITY_NAMESPACE.equals(parser.getNamespace())) {
				presence.setIdentityId(parser.getAttributeValue("", "identityId"));
				presence.setToIdentityId(parser.getAttributeValue("", "toId"));
				presence.setName(parser.getAttributeValue("", "name"));
				skip(parser);
			} else if ("error".equals(name)) {
				presence.error = parseErrorCondition(parser);
			} else {
				skip(parser);
			}
		}
		return presence;
	}

	private static IQ parseIQ(XmlPullParser parser) throws XmlPullParserException, IOException {
		IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));
		String id = parser.getAttributeValue("", "id");
		String to = parser.getAttributeValue("", "to");
		String from = parser.getAttributeValue("", "from");
		IQ iq = null;
		String error = null;
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			String name = parser.getName();
			String namespace = parser.getNamespace();
			if ("error".equals(name)) {
				error = parseErrorCondition(parser);
			} else if (iq == null && "query".equals(name) && RosterPacket.NAMESPACE.equals(namespace)) {
				iq = parseRoster(parser);
			} else if (iq == null && "ping".equals(name) && Ping.NAMESPACE.equals(namespace)) {
				iq = new Ping();
				skip(parser);
			} else {
				skip(parser);
			}
		}
		if (iq == null) {
			iq = new IQ() {
				public String getChildElementXML() {
					return null;
				}
			};
		}
		iq.setType(type);
		iq.setPacketID(id);
		iq.setTo(to);
		iq.setFrom(from);
		iq.error = error;
		return iq;
	}

	private static RosterPacket parseRoster(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		RosterPacket roster = new RosterPacket();
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			if ("item".equals(parser.getName())) {
				RosterPacket.Item item = new RosterPacket.Item(
						parser.getAttributeValue("", "jid"), parser.getAttributeValue("", "name"));
				item.setItemType(RosterPacket.ItemType.fromString(parser.getAttributeValue("", "subscription")));
				int itemDepth = parser.getDepth();
				while (nextChild(parser, itemDepth)) {
					if ("group".equals(parser.getName())) {
						item.addGroupName(parser.nextText());
					} else {
						skip(parser);
					}
				}
				roster.addRosterItem(item);
			} else {
				skip(parser);
			}
		}
		return roster;
	}

	/**
	 * Reads <error/> and returns the name of its defined condition.
	 */
	private static String parseErrorCondition(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		String condition = null;
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			if (condition == null && STANZAS_NAMESPACE.equals(parser.getNamespace())
					&& !"text".equals(parser.getName())) {
				condition = parser.getName();
			}
			skip(parser);
		}
		return condition == null ? "undefined-condition" : condition;
	}

	/**
	 * Moves the parser to the next start tag of a child of the element at depth (each child read
	 * to its end tag by the caller); false once the parser is on that element's end tag.
	 */
	private static boolean nextChild(XmlPullParser parser, int depth) throws XmlPullParserException,
			IOException {
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return false;
			}
			if (event == XmlPullParser.START_TAG) {
				return true;
			}
		}
	}

	/**
	 * Moves the parser from a start tag to its matching end tag.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
		}
	}
}
