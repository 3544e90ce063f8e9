/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * A pooled, thread-safe connection manager. httpclient 4.0.3 has no PoolingClientConnectionManager;
 * its equivalent, ThreadSafeClientConnManager, does the work with default pool parameters.
 */
package ch.boye.httpclientandroidlib.impl.conn;

import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;

import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class PoolingClientConnectionManager extends ThreadSafeClientConnManager {

	public PoolingClientConnectionManager(SchemeRegistry schemeRegistry) {
		super(new org.apache.http.params.BasicHttpParams(), schemeRegistry.unwrap());
	}
}
