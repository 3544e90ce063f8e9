/*
 * Stand-in for the Smack subset this app calls, written for this project from its callers
 * (NotificationService, Roster) and RFC 6121 section 2: the jabber:iq:roster query, both a
 * roster get/result and a roster set (a push from the server, or an add or remove by the user).
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RosterPacket extends IQ {

	public static final String NAMESPACE = "jabber:iq:roster";

	public enum ItemType {
		none, to, from, both, remove;

		static ItemType fromString(String value) {
			for (ItemType type : values()) {
				if (type.name().equals(value)) {
					return type;
				}
			}
			// RFC 6121 2.1.2.5: a missing subscription attribute means none.
			return none;
		}
	}

	private final List<Item> items = new ArrayList<Item>();

	public void addRosterItem(Item item) {
		items.add(item);
	}

	public Collection<Item> getRosterItems() {
		return Collections.unmodifiableList(items);
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\"");
		if (items.isEmpty()) {
			return buf.append("/>").toString();
		}
		buf.append('>');
		for (Item item : items) {
			buf.append(item.toXML());
		}
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {
		private final String user;
		private final String name;
		private ItemType itemType;
		private final List<String> groups = new ArrayList<String>();

		public Item(String user, String name) {
			this.user = user;
			this.name = name;
		}

		/**
		 * The contact's bare JID.
		 */
		public String getUser() {
			return user;
		}

		/**
		 * The subscription state; null in an item the user sends to add or change a contact.
		 */
		public ItemType getItemType() {
			return itemType;
		}

		public void setItemType(ItemType itemType) {
			this.itemType = itemType;
		}

		public void addGroupName(String group) {
			groups.add(group);
		}

		String toXML() {
			StringBuilder buf = new StringBuilder("<item jid=\"").append(escape(user)).append('"');
			if (name != null) {
				buf.append(" name=\"").append(escape(name)).append('"');
			}
			if (itemType != null) {
				buf.append(" subscription=\"").append(itemType.name()).append('"');
			}
			if (groups.isEmpty()) {
				return buf.append("/>").toString();
			}
			buf.append('>');
			for (String group : groups) {
				buf.append("<group>").append(escape(group)).append("</group>");
			}
			buf.append("</item>");
			return buf.toString();
		}
	}
}
