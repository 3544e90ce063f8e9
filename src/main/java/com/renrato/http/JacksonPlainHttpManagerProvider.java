/*
 * Implements the JSON request operations over three client stacks. HttpURLConnection handles GET
 * and form or raw-byte POST, Apache HttpClient handles multipart and string-body POST, and the
 * httpclientandroidlib fork handles file uploads with a pooled, retrying client. Each path sets a
 * common header set (auth cookie from preferences, user agent, locale, client version, a
 * status-code flag) through setConnectionParams, addRequestHeaders or an inline copy, and success
 * replies go to ParserUtil; status 290 is routed to ErrorUtil on several paths. readTimeout and
 * connectionTimeout stay 0 unless set, which both stacks treat as no timeout. A static block
 * builds one TLS context when the class loads.
 */
package com.renrato.http;

import ch.boye.httpclientandroidlib.HttpEntityEnclosingRequest;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.NoHttpResponseException;
import ch.boye.httpclientandroidlib.client.HttpRequestRetryHandler;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.conn.ssl.X509HostnameVerifier;
import ch.boye.httpclientandroidlib.entity.BufferedHttpEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import com.renrato.android.R;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.ErrorUtil;
import com.renrato.android.util.HttpUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.ResourceUtil;
import com.renrato.android.util.Utils;
import com.renrato.error.BaseException;
import com.renrato.error.NetworkException;
import com.renrato.error.PlainException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.type.TypeReference;

public class JacksonPlainHttpManagerProvider implements JacksonPlainHttpManager {
	/**
	 * Evaluated once at class initialisation, so every request in the process sends the same user
	 * agent.
	 */
	private static final String APPLICATION_USER_AGENT = ApplicationUtil.getUserAgent();
	/**
	 * Sent as the Client-Version header value, built once from the version name when the class
	 * loads.
	 */
	private static final String CLIENT_VERSION = "Mingxp Android v" + ApplicationUtil.getVersionName();
	/**
	 * Milliseconds, passed unchanged to HttpURLConnection and to the HttpClient socket timeout.
	 */
	private int readTimeout;
	/**
	 * Milliseconds; a value of 0 (the default when no setter has been called) means wait without
	 * limit on either client stack.
	 */
	private int connectionTimeout;
	private static final String USER_AGENT = "User-Agent";
	private static final String COOKIE = "Cookie";
	private static final String ACCEPT = "Accept";
	/**
	 * Only the HttpURLConnection paths send Accept: application/json; the HttpClient paths omit
	 * it.
	 */
	private static final String APPLICATION_JSON = "application/json";
	private static final String ACCEPT_ENCODING = "Accept-Encoding";
	private static final String GZIP = "gzip";
	private static final String ACCEPT_LANGUAGE = "Accept-Language";
	private static final String CLIENT_VERSION_KEY = "Client-Version";
	/**
	 * Header name sent with the value ENABLED on every request path.
	 */
	private static final String STATUS_CODE = "status-code";
	private static final String ENABLED = "enabled";
	/**
	 * Connection: close is added only by setConnectionParams, so it goes out on the
	 * HttpURLConnection paths alone.
	 */
	private static final String CONNECTION = "Connection";
	private static final String CLOSE = "close";
	/**
	 * Shared by httpsPostMultiPart and the StringEntity POST. Those calls change its params in
	 * place, so redirect and timeout settings stay on the client for later calls.
	 */
	private DefaultHttpClient httpClient = new DefaultHttpClient();
	/**
	 * Captured per instance; it is set on an https connection only when a body is about to be
	 * written.
	 */
	private HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Used by the https scheme of the pooled upload client together with the shared sslContext.
	 */
	private static final X509HostnameVerifier HOSTNAME_VERIFIER = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

	/**
	 * Holds the platform default verifier read at class load; httpsPost with a multipart body sets
	 * it on the connection after the body is written.
	 */
	static final HostnameVerifier DO_NOT_VERIFY = HttpsURLConnection.getDefaultHostnameVerifier();

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	private String cookie;

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	static {
		// Runs once per class load, before any instance can build a pooled client that reads
		// sslContext. The field is declared further down without an initializer, so this
		// assignment is not overwritten afterwards.
		initSslContext();
	}

	/* JSON */

	@Override
	public Object httpGet(String url, List<? extends NameValuePair> params)
			throws BaseException {
		// A null TypeReference makes the method below use the untyped ParserUtil.extractValue.
		return httpGet(url, params, null);
	}

	@Override
	public Object httpGet(String url, List<? extends NameValuePair> params,
			TypeReference<?> typeReference) throws BaseException {
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder(url);
			if (params != null && params.size() > 0) {
				sb.append('?').append(URLEncodedUtils.format(params, "UTF-8"));
			}
			URL url1 = new URL(sb.toString());
			conn = (HttpURLConnection) url1.openConnection();
			setConnectionParams(conn);
			// getResponseCode sends the request and blocks, so every request property must already
			// be set by setConnectionParams.
			int code = conn.getResponseCode();
			is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			// Both 200 and 302 count as success and are parsed from the stream chosen by the
			// ternary above.
			if (code == HttpStatus.SC_OK || code == HttpStatus.SC_MOVED_TEMPORARILY) {
				return (typeReference == null ? ParserUtil.extractValue(conn, is) : ParserUtil.extractValue(conn, is, typeReference));
			} else if (code == 290) {
				return ErrorUtil.handleErrorCode(conn, is);
			} else if (code == HttpStatus.SC_NOT_FOUND) {
				// A 404 gives the fixed localized connection message and its body is not read.
				throw new PlainException(ResourceUtil.getString(R.string.connection_error));
			} else if (is != null) {
				// Any other status with a body becomes a PlainException carrying that body text; a
				// 500 with body oops, for example, throws PlainException("oops").
				String msg = HttpUtil.readString(is);
				is.close();
				throw new PlainException(msg);
			} else {
				// Reached when no stream is available at all, for example an error status with no
				// error body.
				throw new PlainException(ResourceUtil.getString(R.string.connection_error));
			}
		} catch (IOException e) {
			// I/O failures, including a MalformedURLException from building the URL and connect or
			// read timeouts, surface as NetworkException.
			throw new NetworkException(e);
		} finally {
			if (conn != null) {
				// finally runs after the return value has been computed, so the parser has
				// finished reading is before the connection is dropped.
				conn.disconnect();
			}
		}
	}

	@Override
	public Object httpPost(String url, List<? extends NameValuePair> params,
			TypeReference<?> typeReference) throws BaseException {
		try {
			URL url1 = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
			conn.setRequestMethod("POST");
			setConnectionParams(conn);
			Object o;
			// With null or empty params nothing is written, and the POST goes out without a body.
			if (params != null && params.size() > 0) {
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				OutputStream os = conn.getOutputStream();
				// The format output is ASCII after percent-encoding, so the platform charset used
				// by getBytes does not change the bytes.
				String test = URLEncodedUtils.format(params, "UTF-8");
				byte[] buffer = test.getBytes();
				os.write(buffer);
				os.flush();
				os.close();
			}
			// The body must be fully written and closed before this call, because reading the
			// status completes the request.
			int code = conn.getResponseCode();
			if (code == HttpStatus.SC_OK || code == HttpStatus.SC_MOVED_TEMPORARILY) {
				InputStream is = conn.getInputStream();
				o = (typeReference == null ? ParserUtil.extractValue(conn, is) : ParserUtil.extractValue(conn, is,
						typeReference));
			} else if (code == 290) {
				// Unlike httpGet, the 290 branch always reads the normal input stream, without
				// choosing by code.
				InputStream is = conn.getInputStream();
				o = ErrorUtil.handleErrorCode(conn, is);
			} else if (code == HttpStatus.SC_NOT_FOUND) {
				throw new PlainException(ResourceUtil.getString(R.string.connection_error));
			} else {
				// Covers every status not matched above, including 3xx other than 302.
				// getErrorStream may return null here, which leads to the generic localized
				// message.
				InputStream is = conn.getErrorStream();
				if (is != null) {
					String msg = HttpUtil.readString(is);
					is.close();
					throw new PlainException(msg);
				} else {
					throw new PlainException(ResourceUtil.getString(R.string.connection_error));
				}
			}
			return o;
		} catch (IOException e) {
			throw new NetworkException(e);
		}
	}

	@Override
	public Object httpPost(String url, List<? extends NameValuePair> params)
			throws BaseException {
		// Same as the typed overload with an untyped parse.
		return httpPost(url, params, null);
	}

	@Override
	public Object httpsPost(String url, List<? extends NameValuePair> params)
			throws BaseException {
		InputStream is;
		try {
			URL url1 = new URL(url);
			// The url must use https, otherwise this cast throws ClassCastException, which is not
			// turned into a BaseException.
			HttpsURLConnection conn = (HttpsURLConnection) url1.openConnection();
			conn.setRequestMethod("POST");
			setConnectionParams(conn);
			// Redirect suppression and the instance verifier are applied only when there are
			// params to send.
			if (params != null && params.size() > 0) {
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(false);
				conn.setHostnameVerifier(verifier);
				OutputStream os = conn.getOutputStream();
				String test = URLEncodedUtils.format(params, "UTF-8");
				byte[] buffer = test.getBytes();
				os.write(buffer);
				os.flush();
				os.close();
			}

			int code = conn.getResponseCode();
			if (code == HttpStatus.SC_OK || code == HttpStatus.SC_MOVED_TEMPORARILY) {
				is = conn.getInputStream();
				// Always parsed untyped; this method has no 290 branch.
				return ParserUtil.extractValue(conn, is);
			} else if (code == HttpStatus.SC_NOT_FOUND) {
				throw new PlainException(ResourceUtil.getString(R.string.connection_error));
			} else {
				// Every other status, including 290 and any 4xx or 5xx, gives the same localized
				// message without reading the error body.
				throw new PlainException(ResourceUtil.getString(R.string.connection_error));
			}
		} catch (IOException e) {
			throw new NetworkException(e);
		}
	}

	@Override
	public Object httpPostMultiPart(String url, MultipartEntity multiPartEntity) throws BaseException {
		return httpPostMultiPart(url, multiPartEntity, null);
	}

	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Header set for the HttpClient paths. Unlike setConnectionParams it adds neither Accept nor
	 * Connection and sets no timeouts; callers put timeouts on the client params instead.
	 */
	protected void addRequestHeaders(HttpRequestBase request) {
		Utils.disableConnectionReuseIfNecessary();
		request.addHeader(ACCEPT_ENCODING, GZIP);
		request.addHeader(USER_AGENT, APPLICATION_USER_AGENT);
		// The cookie is rebuilt from the stored auth token on each call, so a new token takes
		// effect on the next request.
		request.addHeader(COOKIE, ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
		request.addHeader(ACCEPT_LANGUAGE, ApplicationUtil.getCurrentLocale());
		request.addHeader(CLIENT_VERSION_KEY, CLIENT_VERSION);
		request.addHeader(STATUS_CODE, ENABLED);
	}

	/**
	 * Must run before getOutputStream or getResponseCode, because HttpURLConnection rejects
	 * request properties once it is connected.
	 */
	protected void setConnectionParams(HttpURLConnection conn) {
		Utils.disableConnectionReuseIfNecessary();
		conn.addRequestProperty(COOKIE, ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
		conn.addRequestProperty(USER_AGENT, APPLICATION_USER_AGENT);
		conn.addRequestProperty(ACCEPT, APPLICATION_JSON);
		conn.addRequestProperty(ACCEPT_ENCODING, GZIP);
		conn.addRequestProperty(ACCEPT_LANGUAGE, ApplicationUtil.getCurrentLocale());
		conn.addRequestProperty(CLIENT_VERSION_KEY, CLIENT_VERSION);
		conn.addRequestProperty(STATUS_CODE, ENABLED);
		conn.addRequestProperty(CONNECTION, CLOSE);
		// Reads the instance timeouts at request time, so setter changes apply to connections
		// opened afterwards.
		conn.setConnectTimeout(getConnectionTimeout());
		conn.setReadTimeout(getReadTimeout());
	}

	@Override
	public Object httpsPostMultiPart(String url, MultipartEntity multiPartEntity) throws BaseException {
		Utils.disableConnectionReuseIfNecessary();
		HttpParams params = getHttpClient().getParams();
		// With redirects off, a 3xx reply is handed to the parser as it is instead of being
		// followed.
		HttpClientParams.setRedirecting(params, false);
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, readTimeout);
		HttpPost request = new HttpPost(url);
		addRequestHeaders(request);

		request.setEntity(multiPartEntity);
		HttpResponse response = null;
		try {
			// ClientProtocolException is caught first because it is a subclass of IOException; it
			// maps to PlainException, while other I/O failures map to NetworkException.
			response = getHttpClient().execute(request);
		} catch (ClientProtocolException e) {
			throw new PlainException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}
		// No 290 branch here; any reply that arrives is parsed untyped.
		return ParserUtil.extractValue(response);
	}

	@Override
	public Object httpPostMultiPart(String url, StringEntity entity) throws BaseException {
		return httpPostMultiPart(url, entity, null);
	}

	@Override
	public Object httpPostMultiPart(String url, MultipartEntity multiPartEntity,
			TypeReference<?> typeReference) throws BaseException {
		// A fresh client per call keeps these settings off the shared httpClient; it is shut down
		// in the finally block.
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpClientParams.setRedirecting(params, false);
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, readTimeout);
		HttpPost request = new HttpPost(url);
		addRequestHeaders(request);
		request.setEntity(multiPartEntity);
		// Copies the entity's Content-Type, which carries the multipart boundary, onto the request
		// as an explicit header.
		request.addHeader(multiPartEntity.getContentType().getName(), multiPartEntity.getContentType().getValue());
		try {
			HttpResponse response = null;
			try {
				response = client.execute(request);
			} catch (ClientProtocolException e) {
				// After a ClientProtocolException a request with a repeatable entity is sent once
				// more; that second reply gets the same 290 check below before the parser.
				if (!multiPartEntity.isRepeatable()) {
					throw new PlainException(e);
				}
				try {
					response = client.execute(request);
				} catch (ClientProtocolException e1) {
					throw new PlainException(e1);
				} catch (IOException e1) {
					throw new NetworkException(e1);
				}
			} catch (IOException e) {
				throw new NetworkException(e);
			}
			// response is non-null here because each failed execute above throws.
			if (response.getStatusLine().getStatusCode() == 290) {
				return ErrorUtil.handleErrorCode(response.getEntity());
			}
			return (typeReference == null ? ParserUtil.extractValue(response) : ParserUtil.extractValue(response, typeReference));
		} finally {
			// Runs after the return expression has been evaluated, so parsing finishes before the
			// client's connections are closed.
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	public Object httpPostMultiPart(String url, StringEntity multiPartEntity,
			TypeReference<?> typeReference) throws BaseException {
		// Mutates the shared client's params, the same ones httpsPostMultiPart changes.
		HttpParams params = getHttpClient().getParams();
		HttpClientParams.setRedirecting(params, false);
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, readTimeout);
		HttpPost request = new HttpPost(url);
		addRequestHeaders(request);
		// Unlike the MultipartEntity overload, no Content-Type header is added by hand here.
		request.setEntity(multiPartEntity);
		HttpResponse response = null;
		try {
			response = getHttpClient().execute(request);
			// The 290 check sits inside the try, so that path returns before the typed or untyped
			// parse below.
			if (response.getStatusLine().getStatusCode() == 290) {
				return ErrorUtil.handleErrorCode(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			throw new PlainException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}
		return (typeReference == null ? ParserUtil.extractValue(response) : ParserUtil.extractValue(response, typeReference));
	}

	@Override
	public Object httpsPost(String url, MultipartEntity multiPartEntity, TypeReference<?> typeReference) throws BaseException {
		InputStream is = null;
		HttpsURLConnection conn = null;
		try {
			URL url1 = new URL(url);
			// Requires an https url for the cast, as in the form-based httpsPost.
			conn = (HttpsURLConnection) url1.openConnection();
			conn.setRequestMethod("POST");
			setConnectionParams(conn);
			// A null entity skips the body, and the request goes out as a POST with no content.
			if (multiPartEntity != null) {
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(false);
				conn.setHostnameVerifier(verifier);
				OutputStream os = conn.getOutputStream();
				byte[] buffer = EntityUtils.toByteArray(multiPartEntity);
				os.write(buffer);
				os.flush();
				os.close();
			}
			conn.setHostnameVerifier(DO_NOT_VERIFY);

			// Status handling matches httpGet except that this method has no 290 branch.
			int code = conn.getResponseCode();
			is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (code == HttpStatus.SC_OK || code == HttpStatus.SC_MOVED_TEMPORARILY) {
				return (typeReference == null ? ParserUtil.extractValue(conn, is) : ParserUtil.extractValue(conn, is,
						typeReference));
			} else if (code == HttpStatus.SC_NOT_FOUND) {
				throw new PlainException(ResourceUtil.getString(R.string.connection_error));
			} else if (is != null) {
				String msg = HttpUtil.readString(is);
				is.close();
				throw new PlainException(msg);
			} else {
				throw new PlainException(ResourceUtil.getString(R.string.connection_error));
			}
		} catch (IOException e) {
			throw new NetworkException(e);
		} finally {
			if (conn != null) {
				// Runs after any return value has been computed, as in httpGet.
				conn.disconnect();
			}
		}
	}

	// 上传联系人
	@Override
	public Object UploadContacts(String url, File file, TypeReference<?> reference)
			throws BaseException {

		// The response and its parse use httpclientandroidlib types, not the org.apache ones used
		// elsewhere in this class.
		ch.boye.httpclientandroidlib.HttpResponse response;
		Object resultString = null;
		try {
			// A ClientProtocolException becomes a PlainException and any other IOException a
			// NetworkException.
			response = uploadFile(url, file);
			// The reply body was buffered by uploadFile, so it can still be read here after that
			// client has been shut down.
			resultString = ParserUtil.extractValue(response, reference);
		} catch (ClientProtocolException e) {
			throw new PlainException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}

		return resultString;
	}

	public ch.boye.httpclientandroidlib.HttpResponse uploadFile(String url, File file)
			throws ClientProtocolException, IOException {
		ch.boye.httpclientandroidlib.client.methods.HttpPost request = new ch.boye.httpclientandroidlib.client.methods.HttpPost(url);

		// Headers mirror addRequestHeaders, repeated inline because this request is an
		// httpclientandroidlib type.
		Utils.disableConnectionReuseIfNecessary();
		request.addHeader(ACCEPT_ENCODING, GZIP);
		request.addHeader(USER_AGENT, APPLICATION_USER_AGENT);
		request.addHeader(COOKIE, ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
		request.addHeader(ACCEPT_LANGUAGE, ApplicationUtil.getCurrentLocale());
		request.addHeader(CLIENT_VERSION_KEY, CLIENT_VERSION);
		request.addHeader(STATUS_CODE, ENABLED);

		ch.boye.httpclientandroidlib.entity.mime.MultipartEntity entity = new ch.boye.httpclientandroidlib.entity.mime.MultipartEntity();
		// The body has two parts: a text field source with value android, and the file under the
		// name file.
		entity.addPart("source", new StringBody("android"));
		entity.addPart("file", new FileBody(file));
		request.setEntity(entity);

		// A new pooled client is built for every upload and shut down once the reply is buffered,
		// so no connection or retry state carries over between calls.
		ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient client = getThreadSafeHttpClient();
		try {
			ch.boye.httpclientandroidlib.HttpResponse response = client.execute(request);
			if (response.getEntity() != null) {
				// Buffering copies the body into memory so it stays readable after the finally
				// block shuts the connection manager down.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} finally {
			// Runs after response has been evaluated for return, so buffering has already
			// finished.
			client.getConnectionManager().shutdown();
		}

	}

	// 使用连接池的客户端，重试无响应的请求
	private ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient getThreadSafeHttpClient() {

		ch.boye.httpclientandroidlib.params.HttpParams params = new BasicHttpParams();
		params.setParameter("http.useragent", USER_AGENT);
		// HTTP/1.1 with a UTF-8 content charset for parameters of this client.
		HttpProtocolParams.setVersion(params, ch.boye.httpclientandroidlib.HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		SchemeRegistry registry = new SchemeRegistry();
		// Plain http is served on port 80, and https on port 443 through the shared sslContext
		// with browser-compatible hostname checks.
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		// Depends on the static block having set sslContext before any upload.
		SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslContext, HOSTNAME_VERIFIER);
		registry.register(new Scheme("https", 443, sslSocketFactory));
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager(registry);
		ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient client = new ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient(
				manager, params);

		HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {

			@Override
			public boolean retryRequest(IOException exception, int executionCount,
					HttpContext context) {
				// executionCount is the number of attempts made so far, so a request runs at most
				// five times: failures on attempts 1 to 4 may retry, and the fifth always stops.
				if (executionCount >= 5) {
					// 只重试5次
					return false;
				}
				if (exception instanceof NoHttpResponseException) {
					// 没有响应：重试
					return true;
				}
				if (exception instanceof SSLHandshakeException) {
					// SSL握手异常：不重试
					return false;
				}
				// The execution context keeps the request being sent under the http.request
				// attribute.
				HttpRequest request = (HttpRequest) context
						.getAttribute("http.request");
				// uploadFile's POST carries an entity, so it counts as not idempotent. For it,
				// only a NoHttpResponseException leads to a retry, and other I/O errors give up at
				// once.
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
				if (idempotent) {
					// 重试，如果请求是认为幂等的
					return true;
				}
				return false;
			}
		};

		// Without this handler the client would use its default retry policy.
		client.setHttpRequestRetryHandler(myRetryHandler);
		return client;
	}

	/**
	 * Set up the shared SSL context with the platform's default certificate checks
	 */
	private static void initSslContext() {
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
			// Installs the context's socket factory as the process-wide default for
			// HttpsURLConnection, which httpsPost and the HTTPS GET paths then use.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
					.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Written only by initSslContext and read by getThreadSafeHttpClient for every upload client.
	 */
	private static SSLContext sslContext;
}
