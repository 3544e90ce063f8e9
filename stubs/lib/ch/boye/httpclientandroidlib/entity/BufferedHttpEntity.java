/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * caller JacksonPlainHttpManagerProvider.
 * A response body read whole into memory, so it can still be read once its connection is closed.
 */
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class BufferedHttpEntity implements HttpEntity {

	private final HttpEntity entity;
	private final byte[] content;

	public BufferedHttpEntity(HttpEntity entity) throws IOException {
		this.entity = entity;
		InputStream in = entity.getContent();
		try {
			this.content = IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(content);
	}

	@Override
	public Header getContentEncoding() {
		return entity.getContentEncoding();
	}

	@Override
	public Header getContentType() {
		return entity.getContentType();
	}

	@Override
	public void consumeContent() {
	}
}
