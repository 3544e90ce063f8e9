/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * Decides whether a request that failed with an I/O error is sent again; executionCount counts
 * the attempts made so far, starting at 1.
 */
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.protocol.HttpContext;

import java.io.IOException;

public interface HttpRequestRetryHandler {

	boolean retryRequest(IOException exception, int executionCount, HttpContext context);
}
