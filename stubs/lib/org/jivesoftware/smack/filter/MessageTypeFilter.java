/*
 * Stand-in for the Smack subset this app calls, written for this project from its caller
 * (NotificationService): accepts messages of one type. Filters of the same type are equal, so a
 * listener registered again with an equal filter is not registered twice.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class MessageTypeFilter implements PacketFilter {

	private final Message.Type type;

	public MessageTypeFilter(Message.Type type) {
		this.type = type;
	}

	public boolean accept(Packet packet) {
		return packet instanceof Message && ((Message) packet).getType() == type;
	}

	public boolean equals(Object o) {
		return o instanceof MessageTypeFilter && ((MessageTypeFilter) o).type == type;
	}

	public int hashCode() {
		return type == null ? 0 : type.hashCode();
	}
}
