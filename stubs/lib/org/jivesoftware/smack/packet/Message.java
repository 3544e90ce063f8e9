/*
 * Stand-in for the Smack subset this app calls, written for this project from its callers
 * (NotificationService, task/SendMessageTask, task/ShareContentTask, task/SendPacketsTask) and
 * RFC 6121 section 5, with the notice members of the app's modified Smack.
 *
 * The notices have no published wire form; this project uses ONE child element of <message>:
 *
 *   <notice xmlns="urn:renrato:notice" type="..." event="..." id="..." senderIdentityId="..."
 *           inCircle="..." speakId="..." identityId="..." identityName="..." userId="..."/>
 *
 * with only the attributes a type needs:
 *   type="speak"     senderIdentityId (identity that posted), inCircle (circle id, or empty for a
 *                    post to the followers of that identity)
 *   type="comment"   event = 1 (your speak was commented), 2 (liked), 3 (a speak you commented got
 *                    a new comment); senderIdentityId, speakId
 *   type="relation"  event = addFollowing; identityId (the follower's identity), identityName
 *                    (text shown as is in the notification, e.g. the follower's greeting)
 *   type="group"     event = destroy | addmember | removemember; id (circle id), userId (the member)
 *   type="person" | "circle" | "url" | "demand" | "notification" | "vote"
 *                    id (the shared or announced content), inCircle
 *   no type          what setNotice writes: id, inCircle
 * Server notices come as <message type="normal"> without a body.
 */
package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.Map;

public class Message extends Packet {

	public static final String NOTICE_NAMESPACE = "urn:renrato:notice";

	public enum Type {
		normal, chat, groupchat, headline, error;

		static Type fromString(String value) {
			for (Type type : values()) {
				if (type.name().equals(value)) {
					return type;
				}
			}
			// RFC 6121 5.2.2: a missing or unknown type is handled as normal.
			return normal;
		}
	}

	private Type type = Type.normal;
	private String body;
	/** Attributes of the notice element in the order written; null when the message has none. */
	private Map<String, String> notice;

	public Message(String to, Type type) {
		setTo(to);
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	void setNoticeAttribute(String name, String value) {
		if (notice == null) {
			notice = new LinkedHashMap<String, String>();
		}
		notice.put(name, value);
	}

	private void setNotice(String type, String id, String inCircle) {
		notice = null;
		if (type != null) {
			setNoticeAttribute("type", type);
		}
		setNoticeAttribute("id", id);
		if (inCircle != null) {
			setNoticeAttribute("inCircle", inCircle);
		}
	}

	/**
	 * Replaces the message's notice by one without a type, carrying only the given id.
	 */
	public void setNotice(String id, String inCircle) {
		setNotice(null, id, inCircle);
	}

	/**
	 * Replaces the message's notice by a shared circle.
	 */
	public void setNoticeCircle(String circleId, String inCircle) {
		setNotice("circle", circleId, inCircle);
	}

	/**
	 * Replaces the message's notice by a shared card.
	 */
	public void setNoticePerson(String identityId, String inCircle) {
		setNotice("person", identityId, inCircle);
	}

	private String attribute(String name) {
		return notice == null ? null : notice.get(name);
	}

	private boolean isNotice(String type) {
		return notice != null && type.equals(notice.get("type"));
	}

	/**
	 * For a notice of the given type, the named attribute ("" when absent); null for other
	 * messages.
	 */
	private String noticeValue(String type, String name) {
		if (!isNotice(type)) {
			return null;
		}
		String value = notice.get(name);
		return value == null ? "" : value;
	}

	public Speak getNoticeSpeak() {
		if (!isNotice("speak")) {
			return null;
		}
		return new Speak(attribute("senderIdentityId"), attribute("inCircle"));
	}

	public Comment getNoticeComment() {
		if (!isNotice("comment")) {
			return null;
		}
		return new Comment(attribute("senderIdentityId"), attribute("event"), attribute("speakId"));
	}

	/** The id of a shared card, or null. */
	public String getMessageNoticePersion() {
		return noticeValue("person", "id");
	}

	/** The id of a shared circle, or null. */
	public String getMessageNoticeCircle() {
		return noticeValue("circle", "id");
	}

	public String getMessageNoticeUrl() {
		return noticeValue("url", "id");
	}

	public String getMessageNoticeDemand() {
		return noticeValue("demand", "id");
	}

	public String getMessageNoticeNotification() {
		return noticeValue("notification", "id");
	}

	public String getMessageNoticeVote() {
		return noticeValue("vote", "id");
	}

	/** The event of a relation notice (e.g. "addFollowing"), or null when the message has none. */
	public String getMessageRelation() {
		return noticeValue("relation", "event");
	}

	public String getRelationType() {
		return attribute("event");
	}

	/**
	 * The follower's identity id, or defaultValue when the notice carries none.
	 */
	public String getRelationIdentityId(String defaultValue) {
		String value = attribute("identityId");
		return value == null ? defaultValue : value;
	}

	/**
	 * The text to show for the follower, or defaultValue when the notice carries none.
	 */
	public String getRelationIdentityName(String defaultValue) {
		String value = attribute("identityName");
		return value == null ? defaultValue : value;
	}

	/** The event of a circle notice (destroy, addmember, removemember), or null. */
	public String getNoticeMessageGroup() {
		return noticeValue("group", "event");
	}

	public String getNoticeGroupType() {
		return attribute("event");
	}

	public String getNoticeGroupId() {
		return attribute("id");
	}

	public String getNoticeGroupUserId() {
		return attribute("userId");
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<message");
		buf.append(attributesXML());
		if (type != null) {
			buf.append(" type=\"").append(type.name()).append('"');
		}
		buf.append('>');
		if (body != null) {
			buf.append("<body>").append(escape(body)).append("</body>");
		}
		if (notice != null) {
			buf.append("<notice xmlns=\"").append(NOTICE_NAMESPACE).append('"');
			for (Map.Entry<String, String> attribute : notice.entrySet()) {
				if (attribute.getValue() != null) {
					buf.append(' ').append(attribute.getKey()).append("=\"")
							.append(escape(attribute.getValue())).append('"');
				}
			}
			buf.append("/>");
		}
		buf.append("</message>");
		return buf.toString();
	}

	/**
	 * A new post by an identity, in a circle or to the identity's followers.
	 */
	public static class Speak {
		private final String senderIdentityId;
		private final String inCircle;

		Speak(String senderIdentityId, String inCircle) {
			this.senderIdentityId = senderIdentityId;
			this.inCircle = inCircle;
		}

		public String getSenderIdentityId() {
			return senderIdentityId;
		}

		public String getInCircle() {
			return inCircle;
		}
	}

	/**
	 * A comment or like on a speak; the type is the notice's event (1, 2 or 3).
	 */
	public static class Comment {
		private final String senderIdentityId;
		private final String type;
		private final String speakId;

		Comment(String senderIdentityId, String type, String speakId) {
			this.senderIdentityId = senderIdentityId;
			this.type = type;
			this.speakId = speakId;
		}

		public String getSenderIdentityId() {
			return senderIdentityId;
		}

		public String getType() {
			return type;
		}

		public String getSpeakId() {
			return speakId;
		}
	}
}
