/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * Plain sockets for the "http" scheme: hands on the served httpclient's PlainSocketFactory.
 */
package ch.boye.httpclientandroidlib.conn.scheme;

import org.apache.http.conn.scheme.SocketFactory;

public final class PlainSocketFactory {

	private PlainSocketFactory() {
	}

	public static SocketFactory getSocketFactory() {
		return org.apache.http.conn.scheme.PlainSocketFactory.getSocketFactory();
	}
}
