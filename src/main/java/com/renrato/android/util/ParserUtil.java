/*
 * Turns HTTP responses into Java values using one shared Jackson mapper, which the static
 * initializer configures once at class load. Each extractValue overload takes a connection, entity
 * or response and unwraps gzip when the content encoding says so. It then parses JSON into the
 * type given by a TypeReference when the content type contains text/json or application/json, and
 * otherwise reads the body as a plain string. The response overloads check the status code first
 * and pass 200 bodies to the matching entity overload. Failures surface as PlainException,
 * ErrorCodeException or NetworkException.
 */
package com.renrato.android.util;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;

import com.renrato.android.R;
import com.renrato.error.BaseException;
import com.renrato.error.ErrorCodeException;
import com.renrato.error.NetworkException;
import com.renrato.error.ParseException;
import com.renrato.error.PlainException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.sql.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.util.StdDateFormat;
import org.codehaus.jackson.type.TypeReference;

public class ParserUtil {
	private static ObjectMapper mapper;
	/**
	 * Reusable type token: the empty anonymous subclass captures Map<String, Object>, so readValue
	 * builds maps of string keys to nested values.
	 */
	private static TypeReference<Map<String, Object>> mapRef = new TypeReference<Map<String, Object>>() {
	};
	/**
	 * Same idea for a JSON array of objects, read as a list of such maps.
	 */
	private static TypeReference<List<Map<String, Object>>> mapListRef = new TypeReference<List<Map<String, Object>>>() {
	};

	/**
	 * Content types are matched as a case-insensitive substring, so a header like
	 * application/json; charset=utf-8 still counts as JSON.
	 */
	private static final String APPLICATION_JSON = "application/json";
	private static final String GZIP = "gzip";
	/**
	 * Marker searched for in non-JSON bodies; if it is present, the text becomes an
	 * ErrorCodeException.
	 */
	private static final String ERROR_CODE = "error_code";
	private static final String TEXT_JSON = "text/json";

	static {
		// Runs once at class load, so every accessor sees a configured mapper before the first
		// call.
		initMapper();
	}

	/**
	 * 将程序的解析mapper进行初始化
	 */
	public static void initMapper() {
		// Replaces the shared mapper outright, so calling this again discards any settings applied
		// to the previous instance through getParserMapper.
		mapper = new ObjectMapper();
		// Parsing rejects raw control characters inside strings but accepts a backslash before any
		// character.
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, false);
		mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
		// If a generator is closed in the middle of a document, it leaves open arrays and objects
		// unterminated instead of closing them.
		mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT, false);

		SerializationConfig serializationConfig = mapper.getSerializationConfig();
		// The config objects are immutable: each with or without call returns a new copy, hence
		// the reassignment chain and the final set call. Written JSON drops null fields and null
		// map values and writes dates as ISO-8601 text.
		serializationConfig = serializationConfig.withSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		serializationConfig = serializationConfig.withDateFormat(StdDateFormat.getBlueprintISO8601Format());
		serializationConfig = serializationConfig.without(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS);
		serializationConfig = serializationConfig.without(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES);
		// Beans with no properties serialize as {} instead of failing.
		serializationConfig = serializationConfig.without(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS);
		mapper.setSerializationConfig(serializationConfig);

		DeserializationConfig deserializationConfig = mapper.getDeserializationConfig();
		// Reading tolerates fields the target class lacks and nulls for primitive fields, which
		// keep their default. An empty string where an object is expected becomes null.
		deserializationConfig = deserializationConfig.without(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
		deserializationConfig = deserializationConfig.without(DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES);
		deserializationConfig = deserializationConfig.with(DeserializationConfig.Feature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
		mapper.setDeserializationConfig(deserializationConfig);
		
	}

	/**
	 * 获取程序编码解析器
	 */
	public static ObjectMapper getParserMapper() {
		return mapper;
	}

	/**
	 * 获取Map引用类型
	 */
	public static TypeReference<Map<String, Object>> getMapReference() {
		return mapRef;
	}

	/**
	 * 获取List<Map>的引用类型
	 */
	public static TypeReference<List<Map<String, Object>>> getMapListReference() {
		return mapListRef;
	}

	/**
	 * Wraps epoch milliseconds in a java.sql.Date.
	 */
	public static Date parseDate(long timestamp ){
		return new Date(timestamp);
	}
	
	/**
	 * HTTPS variant: when called with two arguments and an HttpsURLConnection, overload resolution
	 * picks this method over the HttpURLConnection one. JSON is read as a generic Object (maps,
	 * lists, strings, numbers), and any other content type is returned as the body string. Every
	 * exception, runtime ones included, is wrapped in PlainException.
	 */
	public static final Object extractValue(HttpsURLConnection conn,
			InputStream is) throws BaseException {
		Object response;
		String encode = conn.getContentEncoding();
		try {
			// Gzip is unwrapped only when Content-Encoding equals gzip, ignoring case; a null
			// encoding reads the stream as is.
			if (encode != null && encode.equalsIgnoreCase(GZIP)) {
				is = new GZIPInputStream(is);
			}
			String type = conn.getContentType();
			if (type != null && (type.toLowerCase().contains(TEXT_JSON)||type.toLowerCase().contains(APPLICATION_JSON))) {
				response = getParserMapper().readValue(is, Object.class);
				is.close();
			} else {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				response = HttpUtil.readString(is);
				is.close();
				isr.close();
				br.close();
			}
			return response;
		} catch (Exception e) {
			throw new PlainException(e);
		}
	}
	
	/**
	 * Typed variant for plain connections: JSON is mapped into the given reference, and anything
	 * else is read as text. Text containing error_code is rejected with ErrorCodeException. Only
	 * IOException is wrapped in PlainException.
	 */
	public static final Object extractValue(HttpURLConnection conn,
			InputStream is,TypeReference<?> reference) throws BaseException {
			Object response;
			String encode = conn.getContentEncoding();
			try {
				if (encode != null && encode.equalsIgnoreCase(GZIP)) {
					is = makeInputStream(is);
				}
				String type = conn.getContentType();
				// Because && binds tighter than ||, a null type skips the first test, and the
				// null-safe containsIgnoreCase returns false for the second, so a missing
				// Content-Type falls to the text branch.
				if (type != null && StringUtils.containsIgnoreCase(type,TEXT_JSON) ||
						StringUtils.containsIgnoreCase(type,APPLICATION_JSON)) {
					response = getParserMapper().readValue(is, reference);
				} else {
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					String responseStr = HttpUtil.readString(is);
					isr.close();
					br.close();
					// A body served as, say, text/plain that contains error_code is never
					// returned; its raw text becomes the exception message.
					if(responseStr.contains(ERROR_CODE)){
						throw new ErrorCodeException(responseStr);
					}
					response =responseStr;
				}
				return response;
			} catch (IOException e) {
				throw new PlainException(e);
			}
		}
	
	/**
	 * Ignores the content type and always parses JSON into the reference. The stream is closed in
	 * finally whether parsing succeeds or fails, and errors from closing are swallowed.
	 */
	public static final Object extractValueForRenRen(HttpURLConnection conn, InputStream  is,TypeReference<?> reference) throws BaseException {
		Object object = null;
		String encode = conn.getContentEncoding();
		try {
			if (encode!=null&&encode.equalsIgnoreCase(GZIP)){
				is = makeInputStream(is);
			}
			object = getParserMapper().readValue(is, reference);
		} catch (IOException e) {
			throw new PlainException(e);
		}finally{
			IOUtils.closeQuietly(is);
		}
		return object;
	}

	/**
	 * All three catches wrap the error the same way; JsonParseException and JsonMappingException
	 * are subclasses of IOException that are listed separately.
	 */
	public static final <T> T parseValue(String data,TypeReference<T> reference)throws BaseException{
		try {
			return getParserMapper().readValue(data, reference);
		} catch (JsonParseException e) {
			throw new PlainException(e);
		} catch (JsonMappingException e) {
			throw new PlainException(e);
		} catch (IOException e) {
			throw new PlainException(e);
		}
	}
	
	
	/**
	 * Delegates with an Object token, so JSON comes back as untyped maps and lists.
	 */
	public static final Object extractValue(HttpURLConnection conn, InputStream is) throws BaseException{
		return extractValue(conn, is, new TypeReference<Object>() {
		});
	}
	
	/**
	 * Entity reader for the bundled client: a null entity yields null rather than an error.
	 * getContent can throw IllegalStateException for a non-repeatable entity that was already
	 * consumed, and that is wrapped the same way as I/O failures.
	 */
	public static final Object extractValue(HttpEntity entity,TypeReference<?> reference) throws BaseException {
		if (entity == null) {
			return null;
		}
		Object object;
		try {
			InputStream inputStream = entity.getContent();
			Header ceheader = entity.getContentEncoding();
			if (ceheader != null && ceheader.getValue().equalsIgnoreCase(GZIP)) {
				inputStream = makeInputStream(inputStream);
			}
			Header cthead = entity.getContentType();
			// A null Content-Type header reads the body as a string; otherwise the same substring
			// test chooses between JSON mapping and text.
			object= (cthead!=null)&&(cthead.getValue().toLowerCase().contains(TEXT_JSON)||cthead.getValue().toLowerCase().contains(APPLICATION_JSON))? getParserMapper().readValue(inputStream,reference):HttpUtil.readString(inputStream);
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IllegalStateException e) {
			throw new PlainException(e);
		} catch (IOException e) {
			throw new PlainException(e);
		}
		return object;
	}
	
	/**
	 * Resolves to the org.apache.http entity overload below, passing an Object token.
	 */
	public static final Object extractValue(
			org.apache.http.HttpEntity entity) throws BaseException {
		return extractValue(entity, new TypeReference<Object>() {
		});
	}

	public static void debugHeaders(HttpResponse httpResponse) {
	}

	public static void debugheaders(HttpPost httpPost) {
	}

	/**
	 * Status dispatch for org.apache.http responses: only 200 yields a value, and every other code
	 * throws. A 404 uses the localized connection_error text. A 501 reads the body with the same
	 * reference and throws its string form, so a null entity gives the message null.
	 */
	public static final Object extractValue(
			org.apache.http.HttpResponse httpResponse,
			TypeReference<?> reference) throws BaseException {
		Object response = null;
		switch (httpResponse.getStatusLine().getStatusCode()) {
		case 200:
			response = extractValue(httpResponse.getEntity(),reference);
			break;
		case 404:
            throw new PlainException(ResourceUtil.getString(R.string.connection_error));
        case 501:
        	try {
				String reason = String.valueOf(extractValue(httpResponse.getEntity(),reference));
				throw new PlainException(reason);
			} catch (ParseException e) {
				throw new PlainException(e);
			}
        	
		default:
			try {
				// Other statuses drain the entity first so its resources are released, then report
				// the status line, e.g. HTTP/1.1 500 Internal Server Error, as NetworkException.
				if (httpResponse.getEntity() != null) {
					httpResponse.getEntity().consumeContent();
				}
				throw new NetworkException(httpResponse.getStatusLine().toString());
			} catch (IOException e) {
				throw new PlainException(e);
			}
		}

		return response;
	}
	
	/**
	 * Same status dispatch for the bundled client's response type, passing 200 and 501 bodies to
	 * the ch.boye entity overload.
	 */
	public static final Object extractValue(HttpResponse httpResponse,
            TypeReference<?> reference) throws BaseException {
		debugHeaders(httpResponse);
		Object response = null;
		switch (httpResponse.getStatusLine().getStatusCode()) {
		case 200:
			response = extractValue(httpResponse.getEntity(), reference);
			break;
		case 404:
			throw new PlainException(ResourceUtil.getString(R.string.connection_error));
		case 501:
			try {
				String reason = String.valueOf(extractValue(httpResponse.getEntity(), reference));
				throw new PlainException(reason);
			} catch (ParseException e) {
				throw new PlainException(e);
			}

		default:
			try {
				if (httpResponse.getEntity() != null) {
					httpResponse.getEntity().consumeContent();
				}
				throw new NetworkException(httpResponse.getStatusLine().toString());
			} catch (IOException e) {
				throw new PlainException(e);
			}
		}

		return response;
	}

	/**
	 * Twin of the entity reader above for org.apache.http types, with the same null, gzip and
	 * content-type handling.
	 */
	public static final Object extractValue(
			org.apache.http.HttpEntity entity,
			TypeReference<?> reference) throws BaseException {
		Object object = null;
		if (entity == null) {
			return null;
		}
		try {
			InputStream inputStream = entity.getContent();
			org.apache.http.Header ceheader = entity.getContentEncoding();
			if (ceheader != null && ceheader.getValue().equalsIgnoreCase(GZIP)) {
				inputStream = makeInputStream(inputStream);
			}
			org.apache.http.Header cthead = entity.getContentType();
			object = (cthead != null)
					&& (cthead.getValue().toLowerCase().contains(TEXT_JSON) || cthead.getValue().toLowerCase().contains(APPLICATION_JSON)) ? getParserMapper().readValue(inputStream, reference)
					: HttpUtil.readString(inputStream);
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IllegalStateException e) {
			throw new PlainException(e);
		} catch (IOException e) {
			throw new PlainException(e);
		}
		return object;
	}
	
	/**
	 * Resolves to the org.apache.http response overload with an Object token, so JSON bodies of
	 * 200 responses come back as untyped maps and lists.
	 */
	public static final Object extractValue(
			org.apache.http.HttpResponse httpResponse) throws BaseException {
		return extractValue(httpResponse, new TypeReference<Object>() {
		});
	}
	
	/**
	 * Builds a cookie value of the form name=token; a null token yields the literal text null
	 * after the equals sign.
	 */
	public static final String getCookieValue(String auth_token){
		return "SPRING_SECURITY_REMEMBER_ME_COOKIE="+auth_token;
	}

	public static InputStream makeInputStream(InputStream is)
			throws IOException {
		// GZIPInputStream reads the header in its constructor, so a stream that does not start
		// with a gzip header fails here with an IOException.
		return new GZIPInputStream(is);
	}
}
