/*
 * Opens PaymentActivity for result with request code 201 and the order id in the "orderId" extra.
 * The id comes either from a clicked view's tag or from the caller of startPaymentActivity.
 */
package com.renrato.android.setting.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renrato.android.setting.activity.PaymentActivity;

public class PaymentListener implements View.OnClickListener {
	
	private Activity activity;
	
	public static final int RESULTCODE = 202;
	public static final int REQUESTCODE = 201;

	private PaymentListener(Activity activity) {
		super();
		this.activity = activity;
	}
	
	public static PaymentListener getInstance(Activity activity) {
		return new PaymentListener(activity);
	}

	@Override
	public void onClick(View v) {
		// MyOrderChildView.showView sets this tag as a String on the confirm button of an unpaid
		// order.
		String orderId = (String) v.getTag();
		Intent intent = new Intent(activity, PaymentActivity.class);
		intent.putExtra("orderId", orderId);
		activity.startActivityForResult(intent, REQUESTCODE);
	}
	
	public static void startPaymentActivity(Activity activity, String orderId) {
		Intent intent = new Intent(activity, PaymentActivity.class);
		intent.putExtra("orderId", orderId);
		activity.startActivityForResult(intent, REQUESTCODE);
	}
	
}
