/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * A protocol scheme (name, default port, socket factory), held as the served
 * org.apache.http.conn.scheme.Scheme, which is final. httpclientandroidlib's SchemeSocketFactory
 * is the served httpclient 4.0's SocketFactory here.
 */
package ch.boye.httpclientandroidlib.conn.scheme;

import org.apache.http.conn.scheme.SocketFactory;

public final class Scheme {

	final org.apache.http.conn.scheme.Scheme scheme;

	public Scheme(String name, int port, SocketFactory factory) {
		this.scheme = new org.apache.http.conn.scheme.Scheme(name, factory, port);
	}
}
