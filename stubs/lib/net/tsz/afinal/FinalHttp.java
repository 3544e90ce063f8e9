/*
 * Stand-in for the afinal library's FinalHttp, written for this project from its callers:
 * real HTTP GET/POST with java.net.HttpURLConnection on a background thread, with the
 * AjaxCallBack methods called on the main thread. Headers given to addHeader go on every request.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;

/**
 * Sends GET and POST requests with HttpURLConnection on a pool of three daemon threads and reports
 * back to the AjaxCallBack through a main-looper Handler. send copies the headers added so far,
 * then calls onStart: directly when already on the main thread, otherwise by posting it. It then
 * queues request, which buffers the whole response body and posts onLoading after each chunk read,
 * passing the Content-Length (-1 when unknown). It ends with onSuccess when the status is below
 * 300, or with onFailure carrying that status, or 0 when an exception was thrown.
 */
public class FinalHttp {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "FinalHttp");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public void addHeader(String header, String value) {
		headers.put(header, value);
	}

	public void get(String url, AjaxCallBack<? extends Object> callBack) {
		get(url, null, callBack);
	}

	public void get(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
		if (params != null) {
			String query = params.getParamString();
			if (query.length() > 0) {
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
		}
		send("GET", url, null, null, null, callBack);
	}

	public void post(String url, AjaxCallBack<? extends Object> callBack) {
		send("POST", url, null, null, null, callBack);
	}

	public void post(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
		send("POST", url, params, null, null, callBack);
	}

	public void post(String url, HttpEntity entity, String contentType, AjaxCallBack<? extends Object> callBack) {
		send("POST", url, null, entity, contentType, callBack);
	}

	@SuppressWarnings("unchecked")
	private void send(final String method, final String url, final AjaxParams params, final HttpEntity entity,
			final String contentType, AjaxCallBack<? extends Object> cb) {
		final AjaxCallBack<Object> callBack = (AjaxCallBack<Object>) cb;
		final Handler handler = new Handler(Looper.getMainLooper());
		final Map<String, String> requestHeaders = new LinkedHashMap<String, String>(headers);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callBack.onStart();
		} else {
			handler.post(new Runnable() {
				public void run() {
					callBack.onStart();
				}
			});
		}
		EXECUTOR.execute(new Runnable() {
			public void run() {
				request(method, url, params, entity, contentType, requestHeaders, handler, callBack);
			}
		});
	}

	private void request(String method, String url, AjaxParams params, HttpEntity entity, String contentType,
			Map<String, String> requestHeaders, Handler handler, final AjaxCallBack<Object> callBack) {
		HttpURLConnection conn = null;
		try {
			if (params != null) {
				entity = params.getEntity();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if ("POST".equals(method)) {
				byte[] body = new byte[0];
				if (entity != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					entity.writeTo(out);
					body = out.toByteArray();
					if (contentType == null && entity.getContentType() != null) {
						contentType = entity.getContentType().getValue();
					}
				}
				if (contentType != null) {
					conn.setRequestProperty("Content-Type", contentType);
				}
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			final int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
					in = new GZIPInputStream(in);
				}
				final long count = conn.getContentLengthLong();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					final long current = out.size();
					handler.post(new Runnable() {
						public void run() {
							callBack.onLoading(count, current);
						}
					});
				}
				in.close();
			}
			final String text = new String(out.toByteArray(), "UTF-8");
			if (status >= 300) {
				handler.post(new Runnable() {
					public void run() {
						callBack.onFailure(new HttpResponseException(status, text), status, text);
					}
				});
			} else {
				handler.post(new Runnable() {
					public void run() {
						callBack.onSuccess(text);
					}
				});
			}
		} catch (final Exception e) {
			handler.post(new Runnable() {
				public void run() {
					callBack.onFailure(e, 0, e.getMessage() != null ? e.getMessage() : e.toString());
				}
			});
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
