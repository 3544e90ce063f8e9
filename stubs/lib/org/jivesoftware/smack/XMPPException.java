/*
 * Stand-in for the Smack subset this app calls, written for this project from its callers
 * (NotificationService): a failed connect or login, or the end of a stream by a stream error.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.StreamError;

public class XMPPException extends Exception {

	private static final long serialVersionUID = 1L;

	private StreamError streamError;

	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(String message, Throwable cause) {
		super(message, cause);
	}

	public XMPPException(StreamError streamError) {
		super("stream error: " + streamError);
		this.streamError = streamError;
	}

	/**
	 * The stream error that ended the connection, or null.
	 */
	public StreamError getStreamError() {
		return streamError;
	}
}
