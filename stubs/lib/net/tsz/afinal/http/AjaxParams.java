/*
 * Stand-in for the afinal library's AjaxParams, written for this project from its callers:
 * string and stream request parameters, turned into a query string, a UTF-8 url-encoded form or,
 * when a stream is present, multipart/form-data (httpmime).
 */
package net.tsz.afinal.http;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class AjaxParams {

	private static final String ENCODING = "UTF-8";

	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private final Map<String, InputStream> streamParams = new LinkedHashMap<String, InputStream>();

	public void put(String key, String value) {
		urlParams.put(key, value);
	}

	public void put(String key, InputStream stream) {
		streamParams.put(key, stream);
	}

	/** The string parameters, url-encoded, for a query string. */
	public String getParamString() {
		return URLEncodedUtils.format(pairs(), ENCODING);
	}

	/** The request body: a url-encoded form, or multipart/form-data when a stream is present. */
	public HttpEntity getEntity() throws UnsupportedEncodingException {
		if (streamParams.isEmpty()) {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs(), ENCODING);
			entity.setContentType("application/x-www-form-urlencoded; charset=" + ENCODING);
			return entity;
		}
		MultipartEntity entity = new MultipartEntity();
		for (NameValuePair pair : pairs()) {
			entity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName(ENCODING)));
		}
		for (Map.Entry<String, InputStream> param : streamParams.entrySet()) {
			if (param.getValue() != null) {
				entity.addPart(param.getKey(), new InputStreamBody(param.getValue(), "nofilename"));
			}
		}
		return entity;
	}

	private List<NameValuePair> pairs() {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> param : urlParams.entrySet()) {
			if (param.getValue() != null) {
				pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
		}
		return pairs;
	}
}
