/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * A response header, read for its value; DefaultHttpClient wraps the served org.apache.http.Header.
 */
package ch.boye.httpclientandroidlib;

public interface Header {

	String getValue();
}
