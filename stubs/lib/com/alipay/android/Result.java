/*
 * Plain stand-in for the Alipay helper's Result, written for this project from its caller
 * (setting.activity.PaymentActivity): reads a raw result string of the form
 * "resultStatus={code};memo={text};result={...}". "9000" is the only paid status.
 */
package com.alipay.android;

public class Result {

	private final String resultStatus;

	private final String memo;

	public Result(String raw) {
		this.resultStatus = field(raw, "resultStatus");
		this.memo = field(raw, "memo");
	}

	private static String field(String raw, String name) {
		if (raw == null) {
			return null;
		}
		String key = name + "={";
		int start = raw.indexOf(key);
		if (start < 0) {
			return null;
		}
		start += key.length();
		int end = raw.indexOf('}', start);
		return end < 0 ? raw.substring(start) : raw.substring(start, end);
	}

	public String getResultCode() {
		return resultStatus;
	}

	public String getErrorString(String status) {
		if ("9000".equals(status)) {
			return "支付成功";
		}
		if (memo != null && memo.length() > 0) {
			return memo;
		}
		return "支付失败";
	}
}
