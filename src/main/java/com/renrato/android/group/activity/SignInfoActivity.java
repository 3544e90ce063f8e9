/*
 * Shows a sign-in web page for a circle or for a beacon. The static launcher puts circle and
 * identity ids into an Intent, and onCreate reads them back and loads the URL from makeUrl,
 * passing the auth token and a client marker as request parameters. makeUrl picks the circle page
 * when a circle id exists, else a beacon page, else an empty string. ensureUi must run before
 * onLoadComplete, because only ensureUi assigns the empty view that a finished load hides.
 */
package com.renrato.android.group.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import com.renrato.android.R;
import com.renrato.android.WebPageActivity;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.util.PreferencesUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 签到界面的显示与保存界面
 */
public class SignInfoActivity extends WebPageActivity {

	private LinearLayout mEmptyView;
	
	private String ibeaconMac;
	
	private String identityId;
	
	private String circleId;

	/**
	 * 启动签到界面
	 * 
	 * @param activity
	 * @param id
	 * @param identityId
	 */
	public static void startNoticationActivity(Context activity,String id,String identityId) {
		// The id argument is stored under the circleId extra, and onCreate reads it back by that
		// same key.
		Intent intent = new Intent(activity, SignInfoActivity.class);
		intent.putExtra("identityId", identityId);
		intent.putExtra("circleId", id);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ibeaconMac = getIntent().getStringExtra("ibeaconMac");
		identityId = getIntent().getStringExtra("identityId");
		circleId = getIntent().getStringExtra("circleId");
		
		// The extras must be read before this line because makeUrl builds its query from them.
		loadUrl(makeUrl(), (NameValuePair) new BasicNameValuePair("token",PreferencesUtil.getAuthToken()),
				(NameValuePair) new BasicNameValuePair("client","android"));
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_card_webview;
	}
	
	@Override
	protected void ensureUi() {
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		// This is the only place mEmptyView is assigned, so onLoadComplete relies on this having
		// run before any page finishes loading.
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
		// circleId takes priority over ibeaconMac; for example, circleId 7 and identityId 3 give
		// the sign URL followed by ?id=7&identityId=3.
		if(!TextUtils.isEmpty(circleId)) {
			StringBuilder url = new StringBuilder(String.valueOf(UrlConfig.getWebPath(UrlConfig.SET_SIGN_URL))).append("?");
			url.append("id=").append(circleId);
			url.append("&").append("identityId=").append(identityId);
			return url.toString();
		}else if(!TextUtils.isEmpty(ibeaconMac)) {
			StringBuilder url = new StringBuilder(String.valueOf(UrlConfig.getWebPath(UrlConfig.BLUETOOTH_SIGN_PAGE_URL))).append("?");
			url.append("ibeacon_mac=").append(ibeaconMac);
			return url.toString();
		}else {
			return "";
		}
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("set_sign_title");
	}
	
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// When the page has history, this steps the page back and then calls back(); when it
			// has none, it closes the activity.
			if (webView.canGoBack()) {
				webView.goBack();
				back();
				return;
			} else {
				finish();
			}
		}
	};
	
}
