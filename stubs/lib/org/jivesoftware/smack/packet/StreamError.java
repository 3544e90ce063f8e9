/*
 * Stand-in for the Smack subset this app calls, written for this project from its caller
 * (NotificationService) and RFC 6120 section 4.9: the defined condition of a <stream:error/>,
 * e.g. "conflict" when the same account logged in elsewhere.
 */
package org.jivesoftware.smack.packet;

public class StreamError {

	private final String code;
	private final String text;

	public StreamError(String code, String text) {
		this.code = code;
		this.text = text;
	}

	/**
	 * The condition's element name, e.g. "conflict".
	 */
	public String getCode() {
		return code;
	}

	public String toString() {
		return text == null ? code : code + " (" + text + ")";
	}
}
