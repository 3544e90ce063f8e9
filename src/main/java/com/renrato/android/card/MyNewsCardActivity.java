/*
 * Shows the user's identity cards in a list with a settings footer and keeps that list current. On
 * create it registers two local receivers and then loads data in a chain: identities are fetched
 * from the server into the shared identity provider, then the domain list is fetched, then the
 * view data and adapter are built. Without network, or when no auth token is stored, both requests
 * are skipped and the identities cached in the provider are shown. initAdapter relies on the list
 * view and footer that ensureUi creates. One receiver patches view counts in place, the other
 * triggers a full reload, and both are unregistered in onDestroy.
 */
package com.renrato.android.card;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renrato.android.R;
import com.renrato.android.SettingsActivity;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.adapter.MyCardAdapter;
import com.renrato.android.card.listener.MyCardEditListener;
import com.renrato.android.card.view.CricleActiveDialog;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.activity.GroupMainActivity;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.message.activity.MyDamendActivity;
import com.renrato.android.util.ActivityUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.http.NetStatus;
import com.renrato.type.IdentityInfo;
import com.renrato.type.ScenenTypeInfo;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;

public class MyNewsCardActivity extends BaseActivity {

    private ListView myCardListView;

    /**
     * Identities shown in the list, taken from the shared provider once a load path finishes; it
     * is null until then.
     */
    private List<IdentityInfo> identityInfos;

    private MyCardAdapter myCardAdapter;

    /**
     * Domain templates from the domain list request; initView matches them against each identity's
     * domain.
     */
    private ScenenTypeInfo[] scenens;

    /**
     * Templates that no identity matched, as left by initView.
     */
    private List<ScenenTypeInfo> scenenTypes;

    private RelativeLayout addNewCardItem;

    private View settingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBroadCastReceiver();
        // A missing auth token is handled like a logout: getUserIdentity(true) skips both server
        // requests and shows cached identities without the no-network toast. On a fresh instance
        // identityInfos is still null, so the load path runs.
        if (PreferencesUtil.getAuthToken() == null) {
            if (identityInfos == null) {
                getUserIdentity(true);
            } else {
                initView();
                initAdapter();
            }
        } else {
            if (identityInfos == null) {
                getUserIdentity(false);
            } else {
                initView();
                initAdapter();
            }
        }
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Takes the identity id from the contentType extra and the new count from the content extra,
     * both defaulting to 0. Only the first matching identity is updated, and the adapter is
     * refreshed even when nothing matched.
     */
    private BroadcastReceiver updateViewCountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int identityId = intent.getIntExtra("contentType", 0);
            int viewCount = intent.getIntExtra("content", 0);
            if (identityInfos != null) {
                for (IdentityInfo identityInfo : identityInfos) {
                    if (identityInfo != null
                            && identityId == identityInfo.getIdentityId()) {
                        identityInfo.setViewCount(viewCount);
                        break;
                    }
                }
                if (myCardAdapter != null) {
                    myCardAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Both receivers are registered on LocalBroadcastManager, so only broadcasts sent inside this
     * app reach them; onDestroy removes them.
     */
    private void initBroadCastReceiver() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renrato.viewcount.update");
        broadcastManager.registerReceiver(updateViewCountReceiver,
                intentFilter);
        IntentFilter intentFilterUI = new IntentFilter();
        intentFilterUI.addAction("android.net.conn.change.ui");
        broadcastManager.registerReceiver(chaneUiReceiver,
                intentFilterUI);
    }

    /**
     * Any broadcast on the connectivity UI action reloads both identities and domains from the
     * server.
     */
    private BroadcastReceiver chaneUiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            getUserIdentity(false);
        }
    };

    private void getUserIdentity(final boolean isLogout) {
        // First step of the load chain. With network and no logout, it fetches the identity array,
        // writes it into the shared provider and continues with the domain request; otherwise it
        // goes straight to initDomainData, which then shows the cached identities.
        if (NetStatus.hasNet(this.context) && !isLogout) {
            BaseHttpExcutor baseHttpExcutor = new BaseHttpExcutor(
                    new BaseTask() {
                        @Override
                        public void onFailure(String strMsg,
                                              ProgressDialog dialog) {
                            super.onFailure(strMsg, dialog);
                        }

                        @Override
                        public void onSuccess(String result,
                                              ProgressDialog dialog) throws BaseException {
                            super.onSuccess(result, dialog);
                            try {
                                ObjectMapper objectMapper = ParserUtil
                                        .getParserMapper();
                                IdentityInfo[] identityInfos = objectMapper
                                        .readValue(result,
                                                IdentityInfo[].class);
                                MingxinpianApp
                                        .getUserIdentityProvider()
                                        .updateIdentitys(identityInfos);
                                // Hands the current progress dialog to the domain request, so the
                                // second call continues under the same dialog.
                                initDomainData(dialog, isLogout);
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new BaseException(e);
                            }

                        }
                    }, localization.getLanguage("waiting"), null, false);
            baseHttpExcutor.exutorForGet(context,
                    UrlConfig.getUrlPath(UrlConfig.MY_IDENTITY_INFOS),
                    new AjaxParams());
        } else {
            initDomainData(null, isLogout);
        }
    }

    public void initDomainData(ProgressDialog dialog, final boolean isLogout) {
        // Second step of the chain. On success it stores the templates, rereads the identities
        // from the provider (which the first step has just updated) and rebuilds the view data and
        // the adapter.
        if (NetStatus.hasNet(this.context) && !isLogout) {
            BaseHttpExcutor baseHttpExcutor = new BaseHttpExcutor(
                    new BaseTask() {
                        @Override
                        public void onFailure(String strMsg,
                                              ProgressDialog dialog) {
                            super.onFailure(strMsg, dialog);
                        }

                        @Override
                        public void onSuccess(String result,
                                              ProgressDialog dialog) throws BaseException {
                            super.onSuccess(result, dialog);
                            try {
                                ObjectMapper objectMapper = ParserUtil
                                        .getParserMapper();
                                scenens = objectMapper.readValue(result,
                                        ScenenTypeInfo[].class);
                                identityInfos = MingxinpianApp
                                        .getUserIdentityProvider()
                                        .getIdentities();
                                initView();
                                initAdapter();
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new BaseException(e);
                            }
                        }
                    }, localization.getLanguage("waiting"),
                    dialog, true);
            baseHttpExcutor.exutorForGet(context,
                    UrlConfig.getUrlPath(UrlConfig.DOMAIN_LIST),
                    new AjaxParams());
        } else {
            // On the logout path the no-network toast is suppressed, because the requests were
            // skipped on purpose rather than for lack of network.
            if (!isLogout) {
                WidgetUtil.ToastMessage(this.context,
                        localization.getLanguage("not_net_conction"));
            }
            identityInfos = MingxinpianApp
                    .getUserIdentityProvider().getIdentities();
            initView();
            initAdapter();
        }
    }

    /**
     * Starts with every template as unmatched. For each identity whose domain equals a template's
     * template value, it sets that template's image as the identity's background and removes the
     * template from the unmatched list. Example: templates A ("x") and B ("y") with one identity
     * on domain "x" give that identity A's image and leave [B].
     */
    public void initView() {
        List<ScenenTypeInfo> scenenTypes = new ArrayList<ScenenTypeInfo>();
        if (scenens != null) {
            for (int i = 0; i < scenens.length; i++) {
                ScenenTypeInfo scenen = scenens[i];
                scenenTypes.add(scenen);
            }
        }
        for (IdentityInfo identity : identityInfos) {
            if (identity != null && scenens != null) {
                for (int i = 0; i < scenens.length; i++) {
                    ScenenTypeInfo scenen = scenens[i];
                    if (scenen != null && !TextUtils.isEmpty(identity.getDomain())
                            && identity.getDomain().equals(scenen.getTemplate())) {
                        identity.setScenenBackGroup(scenen.getImage());
                        // Several identities can share a domain, so the contains check keeps a
                        // second match from removing the template again.
                        if (scenenTypes.contains(scenen)) {
                            scenenTypes.remove(scenen);
                        }
                    }
                }
            }
        }
        initScenenView(scenenTypes);
    }

    private void initScenenView(List<ScenenTypeInfo> scenenTypes) {
        this.scenenTypes = scenenTypes;
    }

    /**
     * Rebuilds the adapter on every load and restores the scroll row that onStop saved. The
     * add-new-card item shows only when the adapter count is 1 or less; for example, a count of 2
     * hides it.
     */
    private void initAdapter() {
        myCardAdapter = new MyCardAdapter(this, localization,
                identityInfos, myCardListView, this);
        myCardListView.setAdapter(myCardAdapter);
        myCardListView.setSelection(position);
        if (myCardAdapter.getCount() > 1) {
            addNewCardItem.setVisibility(View.GONE);
        } else {
            addNewCardItem.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Each receiver is set to null after unregistering, so the null checks stop a second
        // unregister.
        if (updateViewCountReceiver != null) {
            broadcastManager.unregisterReceiver(updateViewCountReceiver);
            updateViewCountReceiver = null;
        }
        if (chaneUiReceiver != null) {
            broadcastManager.unregisterReceiver(chaneUiReceiver);
            chaneUiReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * First visible row, saved in onStop and applied by the next initAdapter; it starts at the top
     * (0).
     */
    private int position = 0;

    @Override
    protected void ensureUi() throws BaseException {
        super.ensureUi();
        isAddActivity = false;
        setLeftActionVisible(false);
        setRightButtonAction("设置", new OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityUtil
                        .startActivity(context, SettingsActivity.class);
            }
        });
        setRightActionVisible(true);
        myCardListView = (ListView) findViewById(R.id.my_card_listview);
        // The footer is inflated with no parent and attached to the list, so its items are looked
        // up through settingView rather than the activity layout.
        settingView = LayoutInflater.from(context).inflate(
                R.layout.my_card_setting_footer, null);
        myCardListView.addFooterView(settingView);
        addNewCardItem = (RelativeLayout) settingView
                .findViewById(R.id.add_new_card_item);
        addNewCardItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MyCardEditListener.ceateCard(context);
            }
        });
        settingView.findViewById(R.id.my_demand_item).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MyDamendActivity.startNoticationActivity(context);
                    }
                });
        settingView.findViewById(R.id.my_activity_item).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GroupMainActivity.startActivity(context);
                    }
                });
        settingView.findViewById(R.id.push_activity_item).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new CricleActiveDialog(context).show();
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (myCardListView != null) {
            // Saves the scroll position so that a reload after returning keeps the user's place;
            // if the list was never created, it resets to the top.
            position = myCardListView.getFirstVisiblePosition();
        } else {
            position = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from request code 11 reloads from the server whatever the result code is.
        if (requestCode == 11) {
            getUserIdentity(false);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_my_new_card;
    }

    @Override
    protected String getActivityTitle() {
        return localization.getLanguage("my_card");
    }

}
