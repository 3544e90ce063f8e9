/*
 * Declares the JSON request operations used by the networking layer: GET, form POST, multipart or
 * string-body POST, and a file upload. Each returns a parsed Object and declares BaseException for
 * failures. The overloads that take a TypeReference let the caller pick the target type. In the
 * shown implementation, the shorter overloads pass null, which falls back to the untyped parse.
 * LOG_TAG and the two timeout constants are shared values for implementers.
 */
package com.renrato.http;

import com.renrato.error.BaseException;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.codehaus.jackson.type.TypeReference;

public interface JacksonPlainHttpManager {
	public static final String LOG_TAG = "http";
	public static final int TIMEOUT_SHORT = 10000; // 10s
	public static final int TIMEOUT_LONG = 30000; // 30s
	
	/**
	 * Send http get request, expecting to receive a plain json input stream.
	 */
	public Object httpGet(String url, List<? extends NameValuePair> params) throws BaseException;

	/**
	 * Send http get request, expecting to receive result represented by {@link TypeReference} object.
	 */
	public Object httpGet(String url, List<? extends NameValuePair> params, TypeReference<?> typeReference) throws BaseException;

	/**
	 * The shown implementation delegates with a null TypeReference, so the reply is parsed
	 * untyped.
	 */
	public Object httpPost(String url, List<? extends NameValuePair> params) throws BaseException;

	public Object httpPost(String url, List<? extends NameValuePair> params, TypeReference<?> typeReference) throws BaseException;

	public Object httpPostMultiPart(String url, MultipartEntity multiPartEntity) throws BaseException;

	/**
	 * Takes a plain StringEntity as the whole request body rather than a set of multipart parts.
	 */
	public Object httpPostMultiPart(String url, StringEntity multiPartEntity) throws BaseException;

	public Object httpPostMultiPart(String url, MultipartEntity multiPartEntity, TypeReference<?> typeReference) throws BaseException;

	public Object httpPostMultiPart(String url, StringEntity multiPartEntity, TypeReference<?> typeReference) throws BaseException;

	public Object httpsPost(String url, List<? extends NameValuePair> params) throws BaseException;

	public Object httpsPost(String url, MultipartEntity multiPartEntity, TypeReference<?> typeReference)	throws BaseException;

	public Object httpsPostMultiPart(String url, MultipartEntity multiPartEntity) throws BaseException;

	/**
	 * Sends one file in a multipart body; the shown implementation adds a fixed text part named
	 * source beside it.
	 */
	public Object UploadContacts(String url, File file, TypeReference<?> typeReference) throws BaseException;
}
