/*
 * Stand-in for the Smack subset this app calls, written for this project from its callers
 * (task/SendCollectTask, task/RemoveFriendTask) and RFC 6121 sections 2 and 3, with the
 * six-argument createEntry of the app's modified Smack. The entries are the last roster result
 * plus the pushes received since.
 */
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

public class Roster {

	private final XMPPConnection connection;
	private final Map<String, RosterEntry> entries = new ConcurrentHashMap<String, RosterEntry>();

	Roster(XMPPConnection connection) {
		this.connection = connection;
	}

	private static String key(String user) {
		// A roster is keyed by bare JID; JIDs compare case-insensitively in their node and domain.
		int slash = user.indexOf('/');
		return (slash < 0 ? user : user.substring(0, slash)).toLowerCase(Locale.ROOT);
	}

	/**
	 * The entry for a contact's JID, or null when the user has no such contact.
	 */
	public RosterEntry getEntry(String user) {
		if (user == null) {
			return null;
		}
		return entries.get(key(user));
	}

	/**
	 * Adds or changes the contact on the server (a roster set), then asks to follow it with a
	 * subscribe presence that carries the identities: identityId is the user's identity that
	 * follows (null: the default one), toIdentityId the contact's identity that is followed.
	 */
	public void createEntry(String user, String name, String identityId, String toIdentityId,
			String status, String[] groups) throws XMPPException {
		RosterPacket rosterPacket = new RosterPacket();
		rosterPacket.setType(IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item(user, name);
		if (groups != null) {
			for (String group : groups) {
				item.addGroupName(group);
			}
		}
		rosterPacket.addRosterItem(item);
		connection.request(rosterPacket);

		Presence presence = new Presence(Presence.Type.subscribe);
		presence.setTo(user);
		presence.setIdentityId(identityId);
		presence.setToIdentityId(toIdentityId);
		presence.setName(name);
		presence.setStatus(status);
		connection.sendPacket(presence);
	}

	/**
	 * Removes the contact on the server (an item with subscription "remove"), which also ends the
	 * subscriptions both ways.
	 */
	public void removeEntry(RosterEntry entry) throws XMPPException {
		RosterPacket rosterPacket = new RosterPacket();
		rosterPacket.setType(IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), null);
		item.setItemType(RosterPacket.ItemType.remove);
		rosterPacket.addRosterItem(item);
		connection.request(rosterPacket);
		entries.remove(key(entry.getUser()));
	}

	/**
	 * Replaces all entries by those of a roster result.
	 */
	void setItems(Collection<RosterPacket.Item> items) {
		entries.clear();
		update(items);
	}

	/**
	 * Applies the items of a roster push.
	 */
	void update(Collection<RosterPacket.Item> items) {
		for (RosterPacket.Item item : items) {
			if (item.getUser() == null) {
				continue;
			}
			if (item.getItemType() == RosterPacket.ItemType.remove) {
				entries.remove(key(item.getUser()));
			} else {
				entries.put(key(item.getUser()), new RosterEntry(item.getUser()));
			}
		}
	}
}
