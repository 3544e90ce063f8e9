/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * A POST request: the served org.apache.http.client.methods.HttpPost under this package's name
 * (addHeader and setEntity are its own).
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpPost extends org.apache.http.client.methods.HttpPost {

	public HttpPost(String uri) {
		super(uri);
	}
}
