/*
 * Static helpers that forward GET and POST calls to a JacksonPlainHttpManager and hand the result
 * back cast to the caller's type T. Overloads differ by request body (name-value pairs, a
 * MultipartEntity or a StringEntity) and by how the result type is given (a Class or a Jackson
 * TypeReference). The TypeReference overloads on the plain HTTP paths pass the type to the
 * manager, while the https ones convert the manager's result afterwards. No state is kept, and any
 * BaseException from the manager reaches the caller unchanged.
 */
package com.renrato.service;

import com.renrato.android.util.ParserUtil;
import com.renrato.error.BaseException;
import com.renrato.http.JacksonPlainHttpManager;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.codehaus.jackson.type.TypeReference;

public class ServiceUtil {
	public final static <T> T httpGet(JacksonPlainHttpManager impl,String url, List<? extends NameValuePair> params, Class<T> clazz) throws BaseException{
		// The cast is unchecked because of erasure, so a result of another type only fails with
		// ClassCastException where the caller assigns it.
		return (T)impl.httpGet(url, params);
	}
	
	public final static <T> T httpPost(JacksonPlainHttpManager impl,String url, List<? extends NameValuePair> params, Class<T> clazz) throws BaseException{
		return (T)impl.httpPost(url, params);
	}
	
	public final static <T> T httpGet(JacksonPlainHttpManager impl,String url, List<? extends NameValuePair> params, TypeReference<T> type) throws BaseException{
		return (T)impl.httpGet(url, params, type);
	}
	
	public final static <T> T httpPost(JacksonPlainHttpManager impl,String url, List<? extends NameValuePair> params, TypeReference<T> type) throws BaseException{
		return (T)impl.httpPost(url, params, type);
	}
	
	public final static <T> T httpPost(JacksonPlainHttpManager impl,String url, MultipartEntity entity, TypeReference<T> type) throws BaseException{
		return (T)impl.httpPostMultiPart(url, entity, type);
	}
	
	public final static <T> T  httpPost(JacksonPlainHttpManager impl,String url, StringEntity entity, TypeReference<T> type) throws BaseException{
		return (T)impl.httpPostMultiPart(url, entity, type);
	}
	
	public final static <T> T httpPost(JacksonPlainHttpManager impl,String url, MultipartEntity entity, Class<T> clazz) throws BaseException{
		return (T)impl.httpPostMultiPart(url, entity);
	}
	
	/**
	 * The https calls parse without a type, so their result is converted to the referenced type
	 * here.
	 */
	public final static <T> T httpsPost(JacksonPlainHttpManager impl,String url, List<? extends NameValuePair> params, TypeReference<T> type) throws BaseException{
		// convertValue rebuilds the already parsed value, such as a map or a list of maps, into
		// the type the reference names, for example a List of model objects.
		return (T)ParserUtil.getParserMapper().convertValue(impl.httpsPost(url, params), type);
	}
	
	public final static <T> T httpsPost(JacksonPlainHttpManager impl,String url, MultipartEntity entity, TypeReference<T> type) throws BaseException{
		return (T)ParserUtil.getParserMapper().convertValue(impl.httpsPostMultiPart(url, entity), type);
	}
	
	public final static <T> T httpsPost(JacksonPlainHttpManager impl,String url, MultipartEntity entity, Class<T> clazz) throws BaseException{
		return (T)impl.httpsPostMultiPart(url, entity);
	}
	
	public final static <T> T httpsPost(JacksonPlainHttpManager impl,String url, List<? extends NameValuePair> params, Class<T> clazz) throws BaseException{
		return (T)impl.httpsPost(url, params);
	}
}
