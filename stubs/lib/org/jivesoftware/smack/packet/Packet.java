/*
 * Stand-in for the Smack subset this app calls, written for this project from its callers
 * (NotificationService, the task classes, util/XMPPUtil, StreamManagement) and RFC 6120/6121.
 * Base of every stanza; StreamManagement's elements subclass it and write their own XML.
 */
package org.jivesoftware.smack.packet;

public abstract class Packet {

	private String packetID;
	private String to;
	private String from;
	/** Defined condition of an <error/> child (RFC 6120 8.3.3), set when a stanza of type error is read. */
	String error;

	public String getPacketID() {
		return packetID;
	}

	public void setPacketID(String packetID) {
		this.packetID = packetID;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * The error condition of an error stanza, e.g. "not-authorized"; null otherwise.
	 */
	public String getError() {
		return error;
	}

	public abstract String toXML();

	/**
	 * The id, to and from attributes shared by message, presence and iq.
	 */
	protected String attributesXML() {
		StringBuilder buf = new StringBuilder();
		if (packetID != null) {
			buf.append(" id=\"").append(escape(packetID)).append('"');
		}
		if (to != null) {
			buf.append(" to=\"").append(escape(to)).append('"');
		}
		if (from != null) {
			buf.append(" from=\"").append(escape(from)).append('"');
		}
		return buf.toString();
	}

	/**
	 * Escapes text for use in XML character data and attribute values.
	 */
	protected static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder buf = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '&':
				buf.append("&amp;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			case '\'':
				buf.append("&apos;");
				break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
