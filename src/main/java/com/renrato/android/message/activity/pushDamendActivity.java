/*
 * Opens the page for publishing a demand in a web view; the starter takes no arguments, so every
 * launch loads the same address. onCreate passes the saved auth token and the client value
 * "android" along with that address. The back action steps through web history first and closes
 * the screen only when none is left.
 */
package com.renrato.android.message.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import com.renrato.android.R;
import com.renrato.android.WebPageActivity;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.util.PreferencesUtil;

import org.apache.http.message.BasicNameValuePair;

/**
 * 发布需求
 */
public class pushDamendActivity extends WebPageActivity {
    private LinearLayout mEmptyView;

    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (webView.canGoBack()) {
                // Going back in history keeps the user inside the screen; finish runs only once
                // the web view cannot go back any further.
                webView.goBack();
                back();
            } else {
                pushDamendActivity.this.finish();
            }
        }
    };

    public static void startNoticationActivity(Context context) {
        Intent noticationIntent = new Intent(context, pushDamendActivity.class);
        context.startActivity(noticationIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // makeUrl here takes no input, so the loaded page depends only on UrlConfig and the stored
        // token.
        loadUrl(makeUrl(),new BasicNameValuePair("token", PreferencesUtil.getAuthToken()),new BasicNameValuePair("client", "android"));
    }

    @Override
    protected void setWebViewParams(CookieManager cookieManager) {

    }

    @Override
    protected int getLayout() {
        return R.layout.activity_card_webview;
    }

    protected void ensureUi() {
        super.ensureUi();
        setLeftAction(R.drawable.title_back_action, onBackClickListener);
        // The empty view is looked up here and later hidden in onLoadComplete, so that step
        // assumes this lookup has already run.
        mEmptyView = (LinearLayout) findViewById(R.id.empty_view);
        setRightActionVisible(false);
    }

    @Override
    protected void onLoadComplete() {
        super.onLoadComplete();
        // Hides the empty placeholder once the page has loaded so that the web content shows.
        mEmptyView.setVisibility(View.GONE);
    }


    @Override
    protected String makeUrl() {
        return UrlConfig.getWebPath(UrlConfig.CREATE_DAMEND_URL);
    }

    @Override
    protected String getActivityTitle() {
        return localization.getLanguage("push_damend");
    }
}
