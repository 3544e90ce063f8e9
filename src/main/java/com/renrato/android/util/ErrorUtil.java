/*
 * Reads an HTTP response body, from either an HttpURLConnection stream or an HttpClient entity,
 * into a generic Jackson value of maps, lists and scalars. It first decompresses the body when its
 * content encoding is gzip. Both overloads close the stream on every path and turn any
 * IOException, malformed JSON included, into PlainException.
 */
package com.renrato.android.util;

import com.renrato.error.BaseException;
import com.renrato.error.PlainException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 根据返回 InputStream对Response进行解析并抛出错误
 */
public class ErrorUtil {
	private final static ObjectMapper mapper = ParserUtil.getParserMapper();

	public final static Object handleErrorCode(HttpURLConnection conn,
			InputStream is) throws BaseException {
		String encode = conn.getContentEncoding();
		try {
			if (encode != null && encode.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
			Object result = mapper.readValue(is, Object.class);
			// Closed here on success; the finally block closes it again quietly, covering the
			// paths where readValue throws.
			is.close();
			return result;
		} catch (IOException e) {
			throw new PlainException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	public final static Object handleErrorCode(HttpEntity entity)
			throws BaseException {
		// A missing entity yields null, not an exception.
		if (entity == null)
			return null;
		InputStream inputStream = null;
		try {
			inputStream = entity.getContent();
			Header ceheader = entity.getContentEncoding();
			if (ceheader != null) {
				if (ceheader.getValue().equalsIgnoreCase("gzip")) {
					inputStream = new GZIPInputStream(inputStream);
				}
			}
			Object result = mapper.readValue(inputStream, Object.class);
			if (inputStream != null)
				inputStream.close();
			return result;
		} catch (IOException e) {
			throw new PlainException(e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
}
