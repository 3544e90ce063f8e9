package com.renrato.android.download;

import java.io.InputStream;

/**
 * The body of an answer HomeHttpClient got. The reader closes the stream.
 */
public class HttpContent {

	private InputStream stream;

	public HttpContent(InputStream stream) {
		this.stream = stream;
	}

	public InputStream getStream() {
		return stream;
	}
}
