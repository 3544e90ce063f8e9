/*
 * Lists the user's orders. On creation, and again when a payment screen returns
 * PaymentListener.RESULTCODE, it posts to the ORDER_MY endpoint, parses the reply into an
 * OrderEntity array and rebuilds the two order layouts with one MyOrderChildView per order. Each
 * child view receives both layouts plus the payment and delete listeners. A delete removes the
 * view from the pending-payment layout.
 */
package com.renrato.android.setting.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.renrato.android.R;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.setting.listener.OrderDeleteListener;
import com.renrato.android.setting.listener.PaymentListener;
import com.renrato.android.setting.view.MyOrderChildView;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.http.NetStatus;
import com.renrato.type.OrderEntity;

import net.tsz.afinal.http.AjaxParams;

public class MyOrderActivity extends BaseActivity {
	private OrderEntity[] orderEntitys;
	private LinearLayout payingLayout;// 待支付订单
	private LinearLayout payedLayout;// 已付款 ，已取消

	@Override
	protected int getLayout() {
		return R.layout.my_order_info;
	}

	@Override
	protected String getActivityTitle() {
		return "我的订单 ";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getServiceData();
	}

	private void getServiceData() {
		// Without a connection only a toast is shown, and the list already on screen is left as it
		// is.
		if (!NetStatus.hasNet(MyOrderActivity.this.context)) {
			String strMsg = localization.getLanguage("not_net_conction");
			WidgetUtil.ToastMessage(context, strMsg);
			return;
		}
		// The request carries no parameters.
		AjaxParams params = new AjaxParams();
		BaseHttpExcutor executor = new BaseHttpExcutor(new BaseTask() {
			@Override
			public void onFailure(String strMsg, ProgressDialog progressDialog) {
				super.onFailure(strMsg, progressDialog);
			}

			@Override
			public void onSuccess(String result, ProgressDialog progressDialog)
					throws BaseException {
				super.onSuccess(result, progressDialog);
				try {
					// A reply that cannot be parsed is rethrown as BaseException, so initView is
					// not reached and the layouts keep their previous content.
					orderEntitys = ParserUtil.getParserMapper().readValue(
							result, OrderEntity[].class);
					initView();
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
			}
		}, localization.getLanguage("waiting"), null, true);
		executor.exutorForPost(context, UrlConfig
				.getUrlPath(UrlConfig.ORDER_MY), params);
	}

	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		// These layouts must be found before any successful response arrives, because initView
		// writes into them.
		payingLayout = (LinearLayout) findViewById(R.id.paying_layout);
		payedLayout = (LinearLayout) findViewById(R.id.payed_layout);
		setLeftAction(R.drawable.title_back_action, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PaymentActivity sets this result code in onCreate and onDestroy, so returning from it
		// reloads the list.
		if (requestCode == PaymentListener.REQUESTCODE && resultCode == PaymentListener.RESULTCODE) {
			getServiceData();
		}
	}

	private void initView() {
		if (orderEntitys == null) {
			return;
		}
		// Clearing both layouts first keeps a reload from showing each order twice.
		payingLayout.removeAllViews();
		payedLayout.removeAllViews();
		PaymentListener payListener = PaymentListener.getInstance(this);
		OrderDeleteListener longListener = OrderDeleteListener
				.getInstance(this);
		// A deleted order view is removed from payingLayout only, followed by a relayout.
		longListener.setDeleteCallBack(new OrderDeleteListener.DeleteCallBack() {

			@Override
			public void change(MyOrderChildView view) {
				payingLayout.removeView(view);
				payingLayout.requestLayout();
			}
		});
		for (int i = 0; i < orderEntitys.length; i++) {
			OrderEntity orderEntity = orderEntitys[i];
			// Each order gets a new child view, and showView receives both layouts along with the
			// two listeners.
			MyOrderChildView orderView = new MyOrderChildView(this);
			orderView.showView(orderEntity, payListener, longListener,
					payingLayout, payedLayout);
		}

	}
}
