/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * The execution context a retry handler reads; DefaultHttpClient wraps the served
 * org.apache.http.protocol.HttpContext.
 */
package ch.boye.httpclientandroidlib.protocol;

public interface HttpContext {

	Object getAttribute(String id);
}
