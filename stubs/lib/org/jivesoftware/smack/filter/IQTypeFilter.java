/*
 * Stand-in for the Smack subset this app calls, written for this project from its callers
 * (NotificationService, util/XMPPUtil): accepts iq stanzas of one type. Filters of the same type
 * are equal, so a listener registered again with an equal filter is not registered twice.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class IQTypeFilter implements PacketFilter {

	private final IQ.Type type;

	public IQTypeFilter(IQ.Type type) {
		this.type = type;
	}

	public boolean accept(Packet packet) {
		return packet instanceof IQ && ((IQ) packet).getType() == type;
	}

	public boolean equals(Object o) {
		return o instanceof IQTypeFilter && ((IQTypeFilter) o).type == type;
	}

	public int hashCode() {
		return type == null ? 0 : type.hashCode();
	}
}
