/*
 * Holds one environment's API URL, XMPP host, port and domain, its web host and a debug flag, as a
 * plain bean that ResourceConfigManager keeps by name.
 */
package com.renrato.android.config;

import java.io.Serializable;

/**
 * Instances are written to the manager's dump file with Java serialization. Changing
 * serialVersionUID or the field types therefore makes earlier dumps unreadable, and the manager's
 * reload swallows that failure.
 */
public class ResourceConfig implements Serializable {

    /**
     * The first %s takes Object.toString(), which gives the class name and hash, and %d needs the
     * int port. The arguments in toString must keep this order.
     */
    private static final String TO_STRING = "@%s: api server url: %s, xmpp server host: %s, port: %d"
            + ", domain: %s, web host: %s, is debugable?: %s";

    /**
     * generated serial version Id
     */
    private static final long serialVersionUID = 3842542703055628607L;
    /**
     * api server url
     */
    private String apiServerUrl;

    /**
     * xmpp server host
     */
    private String xmppServerHost;

    /**
     * xmpp server port
     */
    private int xmppServerPort;

    /**
     * xmpp server domain
     */
    private String xmppServerDomain;

    /**
     * web host
     */
    private String webHost;

    /**
     * is debugable
     */
    private boolean debuggable;

    public String getApiServerUrl() {
        return apiServerUrl;
    }

    public void setApiServerUrl(String apiServerUrl) {
        this.apiServerUrl = apiServerUrl;
    }

    public String getXmppServerHost() {
        return xmppServerHost;
    }

    public void setXmppServerHost(String xmppServerHost) {
        this.xmppServerHost = xmppServerHost;
    }

    public int getXmppServerPort() {
        return xmppServerPort;
    }

    public void setXmppServerPort(int xmppServerPort) {
        this.xmppServerPort = xmppServerPort;
    }

    public String getXmppServerDomain() {
        return xmppServerDomain;
    }

    public void setXmppServerDomain(String xmppServerDomain) {
        this.xmppServerDomain = xmppServerDomain;
    }

    public String getWebHost() {
        return webHost;
    }

    public void setWebHost(String webHost) {
        this.webHost = webHost;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    @Override
    public String toString() {
        // For an entry from loadInternal, the port part reads "port: 5222" and the last part reads
        // "is debugable?: true" or "false".
        return String.format(TO_STRING, super.toString(), apiServerUrl, xmppServerHost, xmppServerPort, xmppServerDomain, webHost, debuggable);
    }
}
