/*
 * Part of the stand-in backend for the tests and the start (not part of the app): the HTTP side.
 *
 * One com.sun.net.httpserver server for every host name of the app's release mode, which
 * stubs/hosts points at this machine: the API host (Api), the web host of the WebView pages
 * (WebPages), the QR image host and the card-OCR host (ImageHosts), and the site named as the
 * share link of last resort. Requests are told apart by their Host header. Every endpoint takes
 * GET and POST, and its parameters are the query string, a url-encoded form body and the fields
 * of a multipart/form-data body together.
 *
 * The app's Jackson provider joins "/user/..." paths to the domain with a slash of its own, so
 * its request lines read "POST //user/work/new", and the JDK's server refuses every request
 * target that starts with "//". So the server listens on a free loopback port behind a small
 * front on 127.0.0.1 (port 80 unless told otherwise): the front collapses repeated slashes in
 * each connection's request line, asks for "Connection: close" (one request per connection) and
 * relays the bytes both ways.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StubServer {

	public static final int DEFAULT_PORT = 80;
	public static final String API_HOST = "api.app.example";
	public static final String WEB_HOST = "e.app.example";
	public static final String QR_HOST = "qr.cardapp.example";
	public static final String SITE_HOST = "www.cardapp.example";
	public static final String OCR_HOST = "bcr2.intsig.net";

	private final int port;
	private final Store store;
	private HttpServer server;
	private ServerSocket front;
	private ExecutorService executor;
	Api api;
	private WebPages web;
	private ImageHosts images;

	public StubServer() {
		this(DEFAULT_PORT);
	}

	public StubServer(int port) {
		this(port, new Store());
	}

	public StubServer(int port, Store store) {
		this.port = port;
		this.store = store;
	}

	public synchronized void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "stub-http");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		api = new Api(this);
		web = new WebPages(this);
		images = new ImageHosts();
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(exchange);
			}
		});
		server.start();
		front = new ServerSocket();
		front.setReuseAddress(true);
		front.bind(new InetSocketAddress(loopback, port));
		final ServerSocket accepting = front;
		final int inner = server.getAddress().getPort();
		Thread acceptor = new Thread("stub-http-front") {
			public void run() {
				while (!accepting.isClosed()) {
					try {
						final Socket client = accepting.accept();
						executor.execute(new Runnable() {
							public void run() {
								relay(client, inner);
							}
						});
					} catch (IOException e) {
						// Closed by stop(), or one failed accept.
					} catch (RuntimeException e) {
						// The executor is shut down.
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public synchronized void stop() {
		if (front != null) {
			try {
				front.close();
			} catch (IOException e) {
				// Already closed.
			}
			front = null;
		}
		if (server != null) {
			server.stop(0);
			server = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	public Store getStore() {
		return store;
	}

	/** The bound port (the given one, or the chosen one when constructed with 0). */
	public synchronized int getPort() {
		return front != null ? front.getLocalPort() : port;
	}

	/**
	 * Relays one connection to the server: the request head with its request line's repeated
	 * slashes collapsed and "Connection: close", then the rest of the bytes both ways.
	 */
	private static void relay(Socket client, int innerPort) {
		Socket inner = null;
		try {
			InputStream in = new BufferedInputStream(client.getInputStream());
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int state = 0;
			while (state < 4) {
				int b = in.read();
				if (b < 0 || head.size() > 65536) {
					return;
				}
				head.write(b);
				state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1
						: b == '\r' ? 1 : 0;
			}
			String[] lines = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n");
			StringBuilder rewritten = new StringBuilder();
			String[] requestLine = lines[0].split(" ");
			if (requestLine.length == 3) {
				String target = requestLine[1];
				int query = target.indexOf('?');
				String targetPath = query >= 0 ? target.substring(0, query) : target;
				target = targetPath.replaceAll("/{2,}", "/") + (query >= 0 ? target.substring(query) : "");
				rewritten.append(requestLine[0]).append(' ').append(target).append(' ').append(requestLine[2]);
			} else {
				rewritten.append(lines[0]);
			}
			rewritten.append("\r\n");
			for (int i = 1; i < lines.length; i++) {
				if (lines[i].length() > 0 && !lines[i].toLowerCase(Locale.ROOT).startsWith("connection:")) {
					rewritten.append(lines[i]).append("\r\n");
				}
			}
			rewritten.append("Connection: close\r\n\r\n");
			inner = new Socket(InetAddress.getByName("127.0.0.1"), innerPort);
			final OutputStream toInner = inner.getOutputStream();
			toInner.write(rewritten.toString().getBytes(StandardCharsets.ISO_8859_1));
			toInner.flush();
			final InputStream fromClient = in;
			final Socket innerSocket = inner;
			Thread upload = new Thread("stub-http-relay") {
				public void run() {
					try {
						pipe(fromClient, toInner);
						innerSocket.shutdownOutput();
					} catch (IOException e) {
						// The exchange is over.
					}
				}
			};
			upload.setDaemon(true);
			upload.start();
			pipe(inner.getInputStream(), client.getOutputStream());
		} catch (IOException e) {
			// The client or the server went away.
		} finally {
			close(inner);
			close(client);
		}
	}

	private static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			out.flush();
		}
	}

	private static void close(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}

	/** The last sms code "sent" to the mobile (no sms leaves this machine), or null. */
	public String smsCode(String mobile) {
		return store.smsCode(mobile);
	}

	/** Who sends the notices the app must get (see Store.Notifier); none by default. */
	public void setNotifier(Store.Notifier notifier) {
		store.setNotifier(notifier);
	}

	String base(String host) {
		int p = getPort();
		return "http://" + host + (p == 80 ? "" : ":" + p);
	}

	String apiBase() {
		return base(API_HOST);
	}

	String webBase() {
		return base(WEB_HOST);
	}

	String qrBase() {
		return base(QR_HOST);
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		// The front closes every connection: say so, or a client may send its next request
		// (e.g. a redirect's) on this one.
		exchange.getResponseHeaders().set("Connection", "close");
		try {
			Request request = new Request(exchange);
			if (request.host.equals(WEB_HOST)) {
				web.handle(request);
			} else if (request.host.equals(QR_HOST) || request.host.equals(OCR_HOST)) {
				images.handle(request);
			} else if (request.host.equals(SITE_HOST)) {
				send(exchange, 200, "text/html; charset=UTF-8", WebPages.page("名片", "<p>名片</p>"));
			} else {
				api.handle(request);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
	}

	/** A file part of a multipart body. */
	static class Part {
		String name;
		String filename;
		String type;
		byte[] data;
	}

	/** One request: host, normalised path, merged parameters, file parts, token, and the notices to send afterwards. */
	static class Request {
		final HttpExchange exchange;
		final String method;
		final String host;
		final String path;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, Part> files = new LinkedHashMap<String, Part>();
		final byte[] body;
		/** The app's stack A (JacksonPlainHttpManagerProvider) sends this header. */
		final boolean stackA;
		final List<Runnable> after = new ArrayList<Runnable>();

		/** Sends the notices the request queued, once the store's lock is released. */
		void sendNotices() {
			for (Runnable notice : after) {
				try {
					notice.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			String h = hostHeader != null ? hostHeader.toLowerCase(Locale.ROOT) : "";
			int colon = h.indexOf(':');
			host = colon >= 0 ? h.substring(0, colon) : h;
			String rawPath = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			// The app's demand pages put their parameters after '&' without a '?'.
			int amp = rawPath.indexOf('&');
			if (amp >= 0) {
				query = rawPath.substring(amp + 1) + (query != null ? "&" + query : "");
				rawPath = rawPath.substring(0, amp);
			}
			path = decode(rawPath).replaceAll("/{2,}", "/");
			parseForm(query);
			body = readAll(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String lower = type != null ? type.toLowerCase(Locale.ROOT) : "";
			if (lower.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8));
			} else if (lower.startsWith("multipart/form-data")) {
				parseMultipart(type);
			}
			stackA = exchange.getRequestHeaders().getFirst("status-code") != null;
		}

		String p(String name) {
			return params.get(name);
		}

		boolean has(String name) {
			return params.containsKey(name);
		}

		int i(String name, int otherwise) {
			return Store.parseInt(params.get(name), otherwise);
		}

		/** The auth token: the remember-me cookie, else a token or auth_token parameter ("null" is none). */
		String token() {
			String token = null;
			List<String> cookies = exchange.getRequestHeaders().get("Cookie");
			if (cookies != null) {
				for (String header : cookies) {
					for (String cookie : header.split(";")) {
						String c = cookie.trim();
						if (c.startsWith("SPRING_SECURITY_REMEMBER_ME_COOKIE=")) {
							token = c.substring(c.indexOf('=') + 1);
						}
					}
				}
			}
			if (token == null || token.length() == 0 || token.equals("null")) {
				token = params.containsKey("token") ? params.get("token") : params.get("auth_token");
			}
			return token == null || token.length() == 0 || token.equals("null") ? null : token;
		}

		private void parseForm(String form) {
			if (form == null || form.length() == 0) {
				return;
			}
			for (String pair : form.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = decode(eq >= 0 ? pair.substring(0, eq) : pair);
				String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
				if (!params.containsKey(key)) {
					params.put(key, value);
				}
			}
		}

		private void parseMultipart(String contentType) {
			String boundary = null;
			for (String piece : contentType.split(";")) {
				String t = piece.trim();
				if (t.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
					boundary = t.substring(9);
					if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
						boundary = boundary.substring(1, boundary.length() - 1);
					}
				}
			}
			if (boundary == null) {
				return;
			}
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, delimiter, 0);
			while (start >= 0) {
				int partStart = start + delimiter.length;
				if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
					break;
				}
				partStart = skipLineEnd(partStart);
				int next = indexOf(body, delimiter, partStart);
				if (next < 0) {
					break;
				}
				int partEnd = next;
				if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
					partEnd -= 2;
				} else if (partEnd >= 1 && body[partEnd - 1] == '\n') {
					partEnd -= 1;
				}
				readPart(partStart, partEnd);
				start = next;
			}
		}

		private void readPart(int from, int to) {
			byte[] separator = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int headerEnd = indexOf(body, separator, from);
			if (headerEnd < 0 || headerEnd > to) {
				return;
			}
			String headers = new String(body, from, headerEnd - from, StandardCharsets.UTF_8);
			byte[] data = new byte[Math.max(0, to - headerEnd - 4)];
			System.arraycopy(body, headerEnd + 4, data, 0, data.length);
			String name = null;
			String filename = null;
			String type = null;
			for (String line : headers.split("\r\n")) {
				String lower = line.toLowerCase(Locale.ROOT);
				if (lower.startsWith("content-disposition:")) {
					name = attribute(line, "name");
					filename = attribute(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					type = line.substring(line.indexOf(':') + 1).trim();
				}
			}
			if (name == null) {
				return;
			}
			if (filename != null) {
				Part part = new Part();
				part.name = name;
				part.filename = filename;
				part.type = type;
				part.data = data;
				files.put(name, part);
			} else if (!params.containsKey(name)) {
				params.put(name, new String(data, StandardCharsets.UTF_8));
			}
		}

		private int skipLineEnd(int i) {
			if (i < body.length && body[i] == '\r') {
				i++;
			}
			if (i < body.length && body[i] == '\n') {
				i++;
			}
			return i;
		}

		private static String attribute(String header, String attribute) {
			for (String piece : header.split(";")) {
				String t = piece.trim();
				if (t.startsWith(attribute + "=")) {
					String value = t.substring(attribute.length() + 1);
					if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
						value = value.substring(1, value.length() - 1);
					}
					return value;
				}
			}
			return null;
		}
	}

	static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
