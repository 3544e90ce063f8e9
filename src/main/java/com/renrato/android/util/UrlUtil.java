package com.renrato.android.util;

public class UrlUtil {
	public static String getSSLApiRoot(String domain) {
		return (domain.startsWith("https://") ? "" : "https://") + domain + '/';
	}

	public static String getSSLApiUrl(String domain, String path) {
		return getSSLApiRoot(domain) + path;
	}

	public static String getApiRoot(String domain) {
		return (domain.startsWith("http://") ? "" : "http://") + domain + '/';
	}

	public static String getApiUrl(String domain, String path) {
		return getApiRoot(domain) + path;
	}
}
