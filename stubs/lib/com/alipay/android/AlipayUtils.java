/*
 * Plain stand-in for the Alipay payment helper, written for this project from its caller
 * (setting.activity.PaymentActivity). Billing: the payment service is hosted and not rebuilt here,
 * and this stand-in holds no key, so it never pays. Every payment answers unpaid: the handler gets
 * a message whose obj is a raw result string with a resultStatus other than 9000.
 */
package com.alipay.android;

import android.app.Activity;
import android.os.Handler;

public class AlipayUtils {

	/** The message what the result is posted with; PaymentActivity's handler reads only obj. */
	private static final int RQF_PAY = 1;

	private static final String UNAVAILABLE_STATUS = "4000";

	private static final String UNAVAILABLE_MEMO = "支付服务不可用";

	private AlipayUtils() {
	}

	public static void startAlipayTask(Activity activity, Handler handler, String orderSn,
			String subject, String body, String price) {
		String raw = "resultStatus={" + UNAVAILABLE_STATUS + "};memo={" + UNAVAILABLE_MEMO + "};result={}";
		handler.sendMessage(handler.obtainMessage(RQF_PAY, raw));
	}
}
