/*
 * Stand-in for the Smack subset this app calls, written for this project from its caller
 * (task/RemoveFriendTask): one contact of the user's roster.
 */
package org.jivesoftware.smack;

public class RosterEntry {

	private final String user;

	RosterEntry(String user) {
		this.user = user;
	}

	/**
	 * The contact's bare JID.
	 */
	public String getUser() {
		return user;
	}
}
