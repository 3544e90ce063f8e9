/*
 * Stand-in for the Smack subset this app calls, written for this project from its callers
 * (NotificationService, util/XMPPUtil): receives the packets its filter accepts, on the
 * connection's reader thread.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface PacketListener {

	void processPacket(Packet packet);
}
