/*
 * Stand-in for the Smack subset this app calls, written for this project from its callers
 * (task/SendCollectTask, task/RemoveFriendTask, Roster) and RFC 6121 sections 3 and 4, with the
 * identity members of the app's modified Smack.
 *
 * The identity fields have no published wire form; this project writes them as one child of
 * <presence>, present when any of them is set:
 *
 *   <presence type="subscribe" to="{userId}@{domain}">
 *     <status>...</status>
 *     <identity xmlns="urn:renrato:identity" identityId="{my identity}" toId="{followed identity}"
 *               name="{greeting}"/>
 *   </presence>
 *
 * identityId: the sender's identity that follows (absent: the sender's default identity);
 * toId: the identity of the addressed user that is followed; name: the text the sender adds.
 */
package org.jivesoftware.smack.packet;

public class Presence extends Packet {

	public static final String IDENTITY_NAMESPACE = "urn:renrato:identity";

	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error;

		static Type fromString(String value) {
			if (value == null) {
				return available;
			}
			for (Type type : values()) {
				if (type.name().equals(value)) {
					return type;
				}
			}
			return available;
		}
	}

	private Type type;
	private String status;
	private String identityId;
	private String toIdentityId;
	private String name;

	public Presence(Type type) {
		this.type = type;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setIdentityId(String identityId) {
		this.identityId = identityId;
	}

	public void setToIdentityId(String toIdentityId) {
		this.toIdentityId = toIdentityId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<presence");
		buf.append(attributesXML());
		// RFC 6121 4.7.1: an available presence has no type attribute.
		if (type != null && type != Type.available) {
			buf.append(" type=\"").append(type.name()).append('"');
		}
		buf.append('>');
		if (status != null) {
			buf.append("<status>").append(escape(status)).append("</status>");
		}
		if (identityId != null || toIdentityId != null || name != null) {
			buf.append("<identity xmlns=\"").append(IDENTITY_NAMESPACE).append('"');
			if (identityId != null) {
				buf.append(" identityId=\"").append(escape(identityId)).append('"');
			}
			if (toIdentityId != null) {
				buf.append(" toId=\"").append(escape(toIdentityId)).append('"');
			}
			if (name != null) {
				buf.append(" name=\"").append(escape(name)).append('"');
			}
			buf.append("/>");
		}
		buf.append("</presence>");
		return buf.toString();
	}
}
