/*
 * Static helpers that show toasts and send name/value parameters to a WebView, either appended to
 * a URL for a load or encoded as a UTF-8 form body for a post.
 */
package com.renrato.android.util;

import android.content.Context;
import android.webkit.WebView;
import android.widget.Toast;

import com.renrato.error.BaseException;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EncodingUtils;

public class WidgetUtil {

	public static final void ToastMessage(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Resolves the string resource and shows it as a short toast.
	 */
	public static final void ToastMessage(Context context, int resId) {

		ToastMessage(context, context.getString(resId));

	}

	public static final void ToastMessageByMyCard(Context context, int resId) {

		ToastMessageByMyCard(context, context.getString(resId));

	}
	/**
	 * Uses the long toast duration, unlike ToastMessage.
	 */
	public static final void ToastMessageByMyCard(Context context, String text) {

		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static final void ToastMessageByShort(Context context, int resId) {

		Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT)
				.show();
	}

	public static final void ToastException(Context context, BaseException e) {
		Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

	}

	public static final void cancelMyToast() {
	}

	/**
	 * 将自定义参数params转urlencode字符串，然后拼接url进行WebView提交
	 * 
	 * @param webview
	 * @param url
	 * @param params
	 */
	public static final void loadUrlInWebView(WebView webview, String url,
			NameValuePair... params) {
		StringBuilder sb = new StringBuilder(url);
		if (params.length > 0) {
			sb.append('&').append(getParamsString(params));
		}
		webview.loadUrl(sb.toString());
	}

	/**
	 * 将自定义参数params转urlencode字符串
	 * 
	 * @param params
	 * @return
	 */
	public static final String getParamsString(NameValuePair... params) {
		// Names and values are form-urlencoded as UTF-8 and joined with '&', for example "q=a b"
		// becomes "q=a+b".
		return URLEncodedUtils.format(Arrays.asList(params), "UTF-8");
	}

	/**
	 * 将自定义参数params转urlencode字符串进行WebView的postUrl提交
	 * 
	 * @param webview
	 * @param url
	 * @param params
	 */
	public static final void postUrlInWebView(WebView webview, String url,
			NameValuePair... params) {
		// The same encoded string is sent as the POST body bytes instead of in the URL.
		webview.postUrl(url,
				EncodingUtils.getBytes(getParamsString(params), "UTF-8"));
	}

}
