/*
 * Stand-in for the Smack subset this app calls, written for this project from its caller
 * (core/ComponentManager): where to connect and how. This client speaks plain XMPP with
 * jabber:iq:auth (XEP-0078) only, which is what the app asks for (no TLS, no SASL, no automatic
 * reconnection); the flags are kept as set.
 */
package org.jivesoftware.smack;

public class ConnectionConfiguration {

	public enum SecurityMode {
		disabled
	}

	private final String host;
	private final int port;
	private final String serviceName;
	private boolean saslAuthenticationEnabled = true;
	private boolean reconnectionAllowed = true;
	private SecurityMode securityMode;
	private String username;
	private String password;
	private String resource;

	public ConnectionConfiguration(String host, int port, String serviceName) {
		this.host = host;
		this.port = port;
		this.serviceName = serviceName;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * The XMPP domain: the stream's "to" and the domain part of the user's JID.
	 */
	public String getServiceName() {
		return serviceName;
	}

	public void setSASLAuthenticationEnabled(boolean saslAuthenticationEnabled) {
		this.saslAuthenticationEnabled = saslAuthenticationEnabled;
	}

	public void setReconnectionAllowed(boolean reconnectionAllowed) {
		this.reconnectionAllowed = reconnectionAllowed;
	}

	public void setSecurityMode(SecurityMode securityMode) {
		this.securityMode = securityMode;
	}

	/**
	 * Kept by XMPPConnection.login.
	 */
	void setLoginInfo(String username, String password, String resource) {
		this.username = username;
		this.password = password;
		this.resource = resource;
	}

	/**
	 * Forgets the user name, password and resource of the last login.
	 */
	public void clearLoginInfo() {
		username = null;
		password = null;
		resource = null;
	}
}
