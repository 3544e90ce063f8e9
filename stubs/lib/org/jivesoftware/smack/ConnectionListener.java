/*
 * Stand-in for the Smack subset this app calls, written for this project from its implementer
 * (NotificationService.JabberConnectionListener). This client never reconnects by itself, so only
 * connectionClosed and connectionClosedOnError are called; the app reconnects.
 */
package org.jivesoftware.smack;

public interface ConnectionListener {

	/** The server ended the stream. */
	void connectionClosed();

	/** The stream ended with a stream error (an XMPPException carrying it) or a socket error. */
	void connectionClosedOnError(Exception e);

	void reconnectingIn(int seconds);

	void reconnectionSuccessful();

	void reconnectionFailed(Exception e);
}
