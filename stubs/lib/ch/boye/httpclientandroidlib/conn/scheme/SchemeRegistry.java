/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * The schemes a client can connect with, kept in the served org.apache.http.conn.scheme.SchemeRegistry
 * (final, so held, not extended).
 */
package ch.boye.httpclientandroidlib.conn.scheme;

public final class SchemeRegistry {

	private final org.apache.http.conn.scheme.SchemeRegistry registry = new org.apache.http.conn.scheme.SchemeRegistry();

	public SchemeRegistry() {
	}

	public void register(Scheme scheme) {
		registry.register(scheme.scheme);
	}

	/**
	 * The served registry, for PoolingClientConnectionManager.
	 */
	public org.apache.http.conn.scheme.SchemeRegistry unwrap() {
		return registry;
	}
}
