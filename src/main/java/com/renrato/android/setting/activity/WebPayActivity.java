/*
 * Loads the same print-card page as PrintCardActivity, with only the auth token in the query, and
 * reads an order id extra from the launching intent. Its WebViewClient intercepts links:
 * print-card links reload the token URL, "createorder" links open the payment screen, and any
 * other link loads in place.
 */
package com.renrato.android.setting.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.renrato.android.R;
import com.renrato.android.WebPageActivity;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.setting.listener.PaymentListener;
import com.renrato.android.util.PreferencesUtil;

public class WebPayActivity extends WebPageActivity {
	public static final String ORDER_ID = "order_id";
	private String orderId;
	
	private LinearLayout mEmptyView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWebView().setWebViewClient(client);
		loadUrl(makeUrl());
	}
	
	@Override
	protected int getLayout() {
		return R.layout.activity_print_card;
	}
	
	@Override
	protected void ensureUi() {
		// Read before super.ensureUi() runs; the field stays null when the intent carries no
		// ORDER_ID extra.
		orderId = getIntent().getStringExtra(ORDER_ID);
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		mEmptyView = (LinearLayout) findViewById(R.id.empty_view);
		setRightActionVisible(false);
	}
	
	@Override
	protected void onLoadComplete() {
		super.onLoadComplete();
		mEmptyView.setVisibility(View.GONE);
	}

	@Override
	protected void setWebViewParams(CookieManager cookieManager) {
	}
	
	@Override
	protected String makeUrl() {
		// Unlike PrintCardActivity, no "&client=android" is appended here.
		StringBuilder sb = new StringBuilder(String.valueOf(UrlConfig.getWebPath(UrlConfig.PRINTCARD_URL)));
	    sb.append("?token=");
	    sb.append(PreferencesUtil.getAuthToken());
	    return sb.toString();
	}
	
	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("print_card");
	}
	
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (webView.canGoBack()) {
				webView.goBack();
				back();
			} else {
				finish();
			}
		}
	};
	
	private WebViewClient client = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!TextUtils.isEmpty(url)) {
				// This test comes before the "createorder" test, so a print-card URL that contains
				// "createorder" reloads the token page instead of opening payment.
				if (url.startsWith(UrlConfig.getWebPath(UrlConfig.PRINTCARD_URL))) {
					view.loadUrl(makeUrl());
				}
				else if (url.contains("createorder")) {
					PaymentListener.startPaymentActivity(WebPayActivity.this, url.substring(url.lastIndexOf("orderId=") + 8));
				} else {
					view.loadUrl(url);
				}
			}
			// Returning true keeps the WebView from following any link itself; all loading goes
			// through the branches above.
			return true;
		}
	};
	
}
