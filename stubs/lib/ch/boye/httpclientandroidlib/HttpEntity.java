/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * A response body; DefaultHttpClient wraps the served org.apache.http.HttpEntity.
 */
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;

public interface HttpEntity {

	InputStream getContent() throws IOException, IllegalStateException;

	Header getContentEncoding();

	Header getContentType();

	void consumeContent() throws IOException;
}
