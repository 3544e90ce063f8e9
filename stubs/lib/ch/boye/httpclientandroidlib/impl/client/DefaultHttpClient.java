/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * An HTTP client that hands each request to the served org.apache.http.impl.client.DefaultHttpClient
 * and gives back its response, retry exceptions and context as this package's types.
 */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpEntityEnclosingRequest;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NoHttpResponseException;
import ch.boye.httpclientandroidlib.client.HttpRequestRetryHandler;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;

public class DefaultHttpClient {

	private final org.apache.http.impl.client.DefaultHttpClient client;

	public DefaultHttpClient(ClientConnectionManager connectionManager, HttpParams params) {
		this.client = new org.apache.http.impl.client.DefaultHttpClient(connectionManager, params);
	}

	public void setHttpRequestRetryHandler(final HttpRequestRetryHandler handler) {
		client.setHttpRequestRetryHandler(new org.apache.http.client.HttpRequestRetryHandler() {

			@Override
			public boolean retryRequest(IOException exception, int executionCount,
					org.apache.http.protocol.HttpContext context) {
				// In the library, the retry handler gets the thrown exception itself. In this
				// stub, a served NoHttpResponseException arrives as a new exception of this
				// package's type, with the original as its cause, and other I/O errors pass
				// through unchanged.
				return handler.retryRequest(handOn(exception), executionCount, new Context(context));
			}
		});
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return new Response(client.execute(request));
	}

	public ClientConnectionManager getConnectionManager() {
		return client.getConnectionManager();
	}

	private static IOException handOn(IOException exception) {
		if (exception instanceof org.apache.http.NoHttpResponseException) {
			NoHttpResponseException e = new NoHttpResponseException(exception.getMessage());
			e.initCause(exception);
			return e;
		}
		return exception;
	}

	private static Header header(final org.apache.http.Header header) {
		if (header == null) {
			return null;
		}
		return new Header() {

			@Override
			public String getValue() {
				return header.getValue();
			}
		};
	}

	private static class Context implements HttpContext {

		private final org.apache.http.protocol.HttpContext context;

		Context(org.apache.http.protocol.HttpContext context) {
			this.context = context;
		}

		@Override
		public Object getAttribute(String id) {
			Object value = context.getAttribute(id);
			// A request is seen as this package's request type; only its kind is kept.
			if (value instanceof org.apache.http.HttpEntityEnclosingRequest) {
				return new HttpEntityEnclosingRequest() {
				};
			}
			if (value instanceof org.apache.http.HttpRequest) {
				return new HttpRequest() {
				};
			}
			return value;
		}
	}

	private static class Response implements HttpResponse {

		private final org.apache.http.HttpResponse response;
		private HttpEntity entity;

		Response(org.apache.http.HttpResponse response) {
			this.response = response;
		}

		@Override
		public StatusLine getStatusLine() {
			return response.getStatusLine();
		}

		/**
		 * Until setEntity is called, each call wraps the served entity anew, so two calls give
		 * different objects, unlike the library, which returns the same entity each time.
		 */
		@Override
		public HttpEntity getEntity() {
			if (entity != null) {
				return entity;
			}
			org.apache.http.HttpEntity entity = response.getEntity();
			return entity == null ? null : new Entity(entity);
		}

		@Override
		public void setEntity(HttpEntity entity) {
			this.entity = entity;
		}
	}

	private static class Entity implements HttpEntity {

		private final org.apache.http.HttpEntity entity;

		Entity(org.apache.http.HttpEntity entity) {
			this.entity = entity;
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			return entity.getContent();
		}

		@Override
		public Header getContentEncoding() {
			return header(entity.getContentEncoding());
		}

		@Override
		public Header getContentType() {
			return header(entity.getContentType());
		}

		@Override
		public void consumeContent() throws IOException {
			entity.consumeContent();
		}
	}
}
