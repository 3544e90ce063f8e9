package com.renrato.android.config;

/**
 * Where the notification (XMPP) server is: host and port to connect to, and the domain the
 * account names live in.
 */
public class NotificationServerConfig {

    /**
     * xmpp server host
     */
    private String host;

    /**
     * xmpp server port
     */
    private int port;

    /**
     * xmpp server domain
     */
    private String domain;

    public NotificationServerConfig(String host, int port, String domain) {
        this.host = host;
        this.port = port;
        this.domain = domain;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDomain() {
        return domain;
    }
}
