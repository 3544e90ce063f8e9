/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * A response as DefaultHttpClient.execute returns it, wrapping the served org.apache.http.HttpResponse.
 */
package ch.boye.httpclientandroidlib;

import org.apache.http.StatusLine;

public interface HttpResponse {

	StatusLine getStatusLine();

	HttpEntity getEntity();

	void setEntity(HttpEntity entity);
}
