/*
 * Opens a sign-in page URL in the shared web page screen, sending the auth token and
 * client=android with the request. The URL is kept both in a static field and in the intent extra;
 * onCreate takes the extra when present, before the base class runs, so makeUrl returns it.
 * Downloads the page starts are handed to an external viewer, and back walks the web history
 * before closing.
 */
package com.renrato.android.group.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.LinearLayout;

import com.renrato.android.R;
import com.renrato.android.WebPageActivity;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QrcodeSignActivity extends WebPageActivity {
    private static String signUrl;
    private LinearLayout mEmptyView;

    public static void startSignActivity(Activity context, String signUrl) {
        Intent intent = new Intent(context, QrcodeSignActivity.class);
        QrcodeSignActivity.signUrl = signUrl;
        intent.putExtra("signUrl", signUrl);
        // Started for a result with request code 13, so the caller can react when the page closes.
        context.startActivityForResult(intent, 13);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extra wins over the static value and is read before super.onCreate so the URL is in
        // place for anything the base class does.
        String extraUrl = getIntent().getStringExtra("signUrl");
        if (extraUrl != null) {
            signUrl = extraUrl;
        }
        super.onCreate(savedInstanceState);

        // Token from preferences and client android go with the load request; makeUrl supplies the
        // address.
        loadUrl(this.makeUrl(), (NameValuePair) new BasicNameValuePair("token", PreferencesUtil.getAuthToken()),
                (NameValuePair) new BasicNameValuePair("client", "android"));

        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {

                // Any download becomes an ACTION_VIEW intent for the URL; if no app can handle it
                // the exception is caught and a toast says no program was found.
                WidgetUtil.ToastMessage(context, "正在为您跳转...");

                try {
                    Uri uri = Uri.parse(url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                    WidgetUtil.ToastMessage(context, "没有找到可以打开链接的程序");
                }
            }
        });

    }

    @Override
    protected int getLayout() {
        return R.layout.activity_card_webview;
    }

    @Override
    protected void ensureUi() {
        super.ensureUi();
        setLeftAction(R.drawable.title_back_action, onBackClickListener);
        mEmptyView = (LinearLayout) findViewById(R.id.empty_view);
        setRightActionVisible(false);
    }

    /**
     * 返回
     */
    private View.OnClickListener onBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Steps back in the page history while there is one, and only finishes the activity
            // once the history is empty.
            if (webView.canGoBack()) {
                webView.goBack();
                back();
            } else {
                finish();
            }
        }

    };

    @Override
    protected void onLoadComplete() {
        super.onLoadComplete();
        // mEmptyView is set in ensureUi; once the page has loaded, the empty placeholder is
        // hidden.
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    protected String getActivityTitle() {
        return "";
    }

    @Override
    protected String makeUrl() {
        return signUrl;
    }

    @Override
    protected void setWebViewParams(CookieManager mCookieManager) {

    }
}
