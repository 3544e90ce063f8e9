/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * The server closed the connection without answering; DefaultHttpClient hands the served
 * org.apache.http.NoHttpResponseException to a retry handler as this type.
 */
package ch.boye.httpclientandroidlib;

import java.io.IOException;

public class NoHttpResponseException extends IOException {

	private static final long serialVersionUID = 1L;

	public NoHttpResponseException(String message) {
		super(message);
	}
}
