/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * Client parameters kept in the served org.apache.http.params.BasicHttpParams (which is final, so
 * it is held, not extended).
 */
package ch.boye.httpclientandroidlib.params;

import org.apache.http.params.AbstractHttpParams;

public class BasicHttpParams extends AbstractHttpParams implements HttpParams {

	private final org.apache.http.params.BasicHttpParams params = new org.apache.http.params.BasicHttpParams();

	public BasicHttpParams() {
	}

	@Override
	public Object getParameter(String name) {
		return params.getParameter(name);
	}

	@Override
	public org.apache.http.params.HttpParams setParameter(String name, Object value) {
		params.setParameter(name, value);
		return this;
	}

	@Override
	public boolean removeParameter(String name) {
		return params.removeParameter(name);
	}

	@Override
	public org.apache.http.params.HttpParams copy() {
		return params.copy();
	}
}
