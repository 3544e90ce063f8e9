/*
 * Stand-in for the Smack subset this app calls, written for this project from its callers
 * (NotificationService, util/XMPPUtil): decides which packets a PacketListener receives.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public interface PacketFilter {

	boolean accept(Packet packet);
}
