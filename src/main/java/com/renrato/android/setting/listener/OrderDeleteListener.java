/*
 * Handles a long press on an order row. It reads the order id, status, pay status and row view
 * from tags that MyOrderChildView.showView sets, and refuses with a toast when the status is 1.
 * Otherwise it asks for confirmation, posts the order id to the delete URL and, on success, passes
 * the row to the DeleteCallBack set by the caller.
 */
package com.renrato.android.setting.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.location.Localization;
import com.renrato.android.setting.view.MyOrderChildView;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

public class OrderDeleteListener implements View.OnLongClickListener {

	private Activity activity;

	private Localization localization;

	private OrderDeleteListener(Activity activity) {
		super();
		this.activity = activity;
		this.localization = MingxinpianApp.getLocalization();
	}
	
	private DeleteCallBack callBack;
	
	public void setDeleteCallBack(DeleteCallBack callBack) {
		this.callBack = callBack;
	}
	
	public static OrderDeleteListener getInstance(Activity activity) {
		return new OrderDeleteListener(activity);
	}

	@Override
	public boolean onLongClick(View v) {
		final String orderId = (String) v.getTag();
		// Both status tags are unboxed from Integer, so a view without them throws
		// NullPointerException here.
		int status = (Integer) v.getTag(R.id.my_order_status);
		// Status 1 blocks deletion; the pay status only picks which toast explains why: paid (1)
		// or not.
		if (status == 1) {
			int payStatus = (Integer) v.getTag(R.id.my_order_pay_status);
			if (payStatus == 1) {
				// 订单已付款，不能删除
				WidgetUtil.ToastMessage(activity, R.string.order_pay_status_fied);
			} else {
				WidgetUtil.ToastMessage(activity, R.string.order_status_fied);
			}
		} else {
			final MyOrderChildView orderChildView = (MyOrderChildView) v.getTag(R.id.my_order_view);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(localization.getLanguage("delete_order"));
			builder.setMessage(localization.getLanguage("delete_order_content"));
			builder.setNegativeButton(localization.getLanguage("delete_order_cancle"), null);
			// Deletion runs only from the confirm button; the cancel button has no listener and
			// just closes the dialog.
			builder.setPositiveButton(localization.getLanguage("delete_order_comfirm"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					AjaxParams ajaxParams = new AjaxParams();
					new FinalHttp();
					ajaxParams.put("orderId", orderId);
					BaseHttpExcutor baseHttpExcutor = new BaseHttpExcutor(new BaseTask(){
						@Override
						public void onSuccess(String t, ProgressDialog progressDialog) throws BaseException {
							// The callback runs after the base task's own success handling, and is
							// skipped when no DeleteCallBack has been set.
							super.onSuccess(t, progressDialog);
							if (callBack != null) {
								callBack.change(orderChildView);
							}
						}
					}, localization.getLanguage("waiting"), null, true);
					baseHttpExcutor.exutorForPost(activity, UrlConfig.getUrlPath(UrlConfig.ORDER_DELETE), ajaxParams);
				}
			});
			builder.show();
		}
		// Returning true consumes the long press in every branch, so no ordinary click is
		// delivered after it.
		return true;
	}

	public interface DeleteCallBack {
		public void change(MyOrderChildView view);
	}
}
