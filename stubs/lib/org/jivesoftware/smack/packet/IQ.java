/*
 * Stand-in for the Smack subset this app calls, written for this project from its callers
 * (NotificationService, util/XMPPUtil) and RFC 6120 section 8.2.3.
 * An info/query stanza; subclasses write the child element.
 */
package org.jivesoftware.smack.packet;

public abstract class IQ extends Packet {

	public enum Type {
		GET("get"), SET("set"), RESULT("result"), ERROR("error");

		private final String value;

		Type(String value) {
			this.value = value;
		}

		public String toString() {
			return value;
		}

		static Type fromString(String value) {
			for (Type type : values()) {
				if (type.value.equals(value)) {
					return type;
				}
			}
			return null;
		}
	}

	private Type type = Type.GET;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * The XML of the child element, or null for an iq without one (e.g. an empty result).
	 */
	public abstract String getChildElementXML();

	public String toXML() {
		StringBuilder buf = new StringBuilder("<iq");
		buf.append(attributesXML());
		buf.append(" type=\"").append(type).append("\">");
		String child = getChildElementXML();
		if (child != null) {
			buf.append(child);
		}
		buf.append("</iq>");
		return buf.toString();
	}
}
