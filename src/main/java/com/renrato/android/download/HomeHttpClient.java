package com.renrato.android.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a file (an image) over plain HTTP GET.
 */
public class HomeHttpClient {

	private static final int CONNECTION_TIMEOUT = 20 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * Opens url and hands back its body. An answer other than 2xx throws IOException, so no
	 * error page is saved as a file.
	 */
	public HttpContent getContent(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECTION_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setInstanceFollowRedirects(true);
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return new HttpContent(conn.getInputStream());
	}

	/**
	 * Fetches url on the calling thread and calls urlEnd.connectEnd with the body before
	 * returning. When the fetch fails, connectEnd is not called.
	 */
	public void getContent(String url, UrlEnd urlEnd) {
		try {
			HttpContent content = getContent(url);
			urlEnd.connectEnd(content);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called with the fetched body.
	 */
	public static abstract class UrlEnd {
		public abstract void connectEnd(HttpContent content);
	}
}
