/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * The protocol version constant handed to HttpProtocolParams.setVersion; it is the served
 * org.apache.http.HttpVersion.HTTP_1_1.
 */
package ch.boye.httpclientandroidlib;

import org.apache.http.ProtocolVersion;

public final class HttpVersion {

	public static final ProtocolVersion HTTP_1_1 = org.apache.http.HttpVersion.HTTP_1_1;

	private HttpVersion() {
	}
}
