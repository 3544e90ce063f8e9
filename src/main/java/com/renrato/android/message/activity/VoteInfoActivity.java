/*
 * Shows a vote, lottery or demand page in a web view, picking the page by a numeric type code. The
 * static starter stores the id, name and type in static fields and then starts the activity;
 * onCreate builds the address from those fields through makeUrl and loads it with the saved auth
 * token and a client marker. Because the values are static rather than intent extras, whatever the
 * most recent starter call stored decides what any instance shows. The title bar's back action
 * walks back through web history before closing the screen.
 */
package com.renrato.android.message.activity;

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

import org.apache.http.message.BasicNameValuePair;

public class VoteInfoActivity extends WebPageActivity {
    private static String noticationId;
    private static String noticationName;
    private static int type;
    private LinearLayout mEmptyView;

    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Steps back inside the page history while there is any, and closes the screen only
            // once the web view is at its first page.
            if (webView.canGoBack()) {
                webView.goBack();
                back();
            } else {
                VoteInfoActivity.this.finish();
            }
        }
    };

    /**
     * The values go into static fields, not into the intent, so a later call overwrites what an
     * earlier launch will read in makeUrl.
     */
    public static void startNoticationActivity(Context context, String noticationId, String noticationName,int type) {
        Intent voteInfoIntent = new Intent(context, VoteInfoActivity.class);
        VoteInfoActivity.noticationId = noticationId;
        VoteInfoActivity.noticationName = noticationName;
        VoteInfoActivity.type = type;
        context.startActivity(voteInfoIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token and the fixed client value "android" are handed to loadUrl as name-value pairs
        // next to the address.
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
        mEmptyView = (LinearLayout) findViewById(R.id.empty_view);
        setRightActionVisible(false);
    }

    @Override
    protected void onLoadComplete() {
        super.onLoadComplete();
        // mEmptyView is assigned in ensureUi, so this relies on ensureUi having run before the
        // first load completes.
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    protected String makeUrl() {
        // With no id the result is an empty string, and so is any type other than 2, 3 or 4. For
        // example, type 2 and id "7" give the vote path plus "&vote_id=7", while type 3 gives the
        // lottery path plus "?id=7".
        if (!TextUtils.isEmpty(noticationId)) {
            if (type == 2) {
                return UrlConfig.getWebPath(UrlConfig.VOTE_INFO_URL) +"&vote_id="+ noticationId;
            }else if (type == 3 ) {
                return UrlConfig.getWebPath(UrlConfig.LOTTERY_INFO_URL) + "?id="+noticationId;
            }else if (type == 4) {
                return UrlConfig.getWebPath(UrlConfig.DEMAND_INFO_URL)+"?id="+noticationId;
            }

        }
        return "";
    }

    @Override
    protected String getActivityTitle() {
        // Uses the same type codes as makeUrl; any other type leaves the title empty.
        if (type == 2) {
            return localization.getLanguage("vote_activity_title");
        }else if (type == 3 ) {
            return localization.getLanguage("lottery_activity_title");
        }else if (type == 4) {
            return localization.getLanguage("demand_activity_title");
        }
        return "";
    }
}
