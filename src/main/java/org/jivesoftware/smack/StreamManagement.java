/*
 * Sends XMPP stream management stanzas in the urn:xmpp:sm:2 namespace over an XMPPConnection:
 * enable with resume, ack request, ack answer and resume. Answer and Resume carry the connection's
 * server packet count as h, and Resume also carries the stream id. handleAnswer removes the
 * acknowledged entry from the connection's packet queue.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public class StreamManagement {
	
	/**
	 * The namespace in attribute form, with its quotes, spliced into the Answer and Resume XML.
	 */
	public static final String SM_NAMESPACE = "xmlns=" + '"' + "urn:xmpp:sm:2" + '"';
	public static final String SM_NAMESPACE_STRING = "urn:xmpp:sm:2";
		       	
	protected static String CHARSET = "UTF-8";
	
	public static void sendEnable(XMPPConnection connection)
	{
		connection.sendPacket(new Enable());
	}

	public static void sendRequest(XMPPConnection connection)
	{
		connection.sendPacket(new Request());
	}
	
	public static void handleRequest(XMPPConnection connection)
	{
		// Replies to a request with h set to the connection's server packet count.
		connection.sendPacket(new Answer(connection.getServerPacketCount()));
	}
	
	public static void handleAnswer(XMPPConnection connection,Long H)
	{
		// H is used as a key into the packet queue; only the entry under that key is removed, and
		// nothing happens when it is absent.
		Packet pkt = (Packet) connection.getPacketQueue().get(H);
		if(pkt != null)
		{
			connection.getPacketQueue().remove(H);
		}
	}
	
	public static void sendResume(XMPPConnection connection)
	{
		connection.sendPacket(new Resume(connection.getServerPacketCount(),connection.getStreamID()));
	}
	
	public static class Enable extends Packet
	{
		public String toXML() {
			StringBuilder stanza = new StringBuilder();
	        stanza.append("<enable xmlns=\"urn:xmpp:sm:2\" resume='true' />");
	    	return stanza.toString();
		}
	}
	
	public static class Request extends Packet
	{
		public String toXML() {
			StringBuilder stanza = new StringBuilder();
	        stanza.append("<r xmlns=\"urn:xmpp:sm:2\" />");
	    	return stanza.toString();
		}
	}
	
	public static class Answer extends Packet
	{
		long h = 0;
		public Answer(long h)
		{
			this.h = h;
		}
		public String toXML() {
			// Example: h=5 gives <a h='5' xmlns="urn:xmpp:sm:2"/>.
			String stanza = "<a h='" + h + "' " + StreamManagement.SM_NAMESPACE + "/>";
	    	return "" + stanza;
		}
	}
	
	public static class Resume extends Packet
	{
		long h = 0;
		String sid = null;
		public Resume(long h, String sid)
		{
			this.h = h;
			this.sid = sid;
		}
		public String toXML() {
			// Example: h=3 with stream id s1 gives <resume xmlns="urn:xmpp:sm:2" h='3' previd='s1'
			// />.
			String stanza = "<resume " + StreamManagement.SM_NAMESPACE + " h='" + h + "' previd='" + sid + "' />";
	    	return "" + stanza;
		}
	}
}
