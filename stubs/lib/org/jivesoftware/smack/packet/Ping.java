/*
 * Stand-in for the Smack subset this app calls, written for this project from its caller
 * (util/XMPPUtil) and XEP-0199: an iq get carrying <ping xmlns="urn:xmpp:ping"/>, answered by the
 * server with an iq result.
 */
package org.jivesoftware.smack.packet;

public class Ping extends IQ {

	public static final String NAMESPACE = "urn:xmpp:ping";

	public Ping() {
		setType(Type.GET);
	}

	public String getChildElementXML() {
		return "<ping xmlns=\"" + NAMESPACE + "\"/>";
	}
}
