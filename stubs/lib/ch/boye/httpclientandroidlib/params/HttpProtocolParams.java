/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * Hands on to the served org.apache.http.params.HttpProtocolParams.
 */
package ch.boye.httpclientandroidlib.params;

import org.apache.http.ProtocolVersion;

public final class HttpProtocolParams {

	private HttpProtocolParams() {
	}

	public static void setVersion(HttpParams params, ProtocolVersion version) {
		org.apache.http.params.HttpProtocolParams.setVersion(params, version);
	}

	public static void setContentCharset(HttpParams params, String charset) {
		org.apache.http.params.HttpProtocolParams.setContentCharset(params, charset);
	}
}
