/*
 * Lets the user pick an identity from their collected friends, or in share mode also a circle, and
 * hands the pick to SelectIndetityListener. The launch helpers store the mode and the share data
 * in static fields before starting the activity, so each launch overwrites what the previous one
 * left. ensureUi binds the views, builds the listener and sets up the tab bar for the mode.
 * onCreate starts a chain of posts: the friend index, then identity details for the filtered ids,
 * then in share mode the user's circles, which also replace the local CircleEntity table. Each
 * finished step ends in initAdapter, which picks the list for the mode and tab and shows the empty
 * view when data is missing.
 */
package com.renrato.android.group.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.listener.CollectFriendsOnClickListener;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.adapter.SelectCircleAdapter;
import com.renrato.android.group.adapter.SelectIdentityAdapter;
import com.renrato.android.group.bean.AllCircleResult;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.group.listener.SelectIndetityListener;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.widget.ButtonGroup;
import com.renrato.error.BaseException;
import com.renrato.type.FriendIndexInfo;
import com.renrato.type.IdentityInfo;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;

public class SelectCollectIdentity extends BaseActivity {

    /**
     * Mode shared by every instance and read by the title, the toolbar, the adapters and the
     * listener. It stays single until a launch helper changes it.
     */
    private static SelectMethod selectMethod = SelectMethod.single;
    /**
     * Share data for the listener and the caller's callback. Only startShareFriendActivity sets
     * these, so a later single launch keeps whatever an earlier share launch stored.
     */
    private static ShareListener.ShareType shareType = null;
    private static String shareUserId = null;
    private static String shareContent = null;
    private static CollectFriendsOnClickListener.ShareEndCallBack endCallBack = null;

    /**
     * Filled only in share mode, from the MY_CIRCLE_INFOS response; it backs groupAdapter.
     */
    private List<CircleEntity> allCircleDatas = new ArrayList<CircleEntity>();
    /**
     * Identities from the IDENTITY_INFO response are appended here and never cleared; this list
     * backs adapter.
     */
    private List<IdentityInfo> identityInfos = new ArrayList<IdentityInfo>();
    private SelectIdentityAdapter adapter;
    private SelectCircleAdapter groupAdapter;
    private RelativeLayout emptyLayout;
    private TextView emptyContentTv;
    private ListView listView;
    private ListView groupListView;
    private ButtonGroup mButtonGroup;

    /**
     * Tab indexes of mButtonGroup: 0 is the collect tab and 1 is the circle tab. initAdapter and
     * the click handler compare against them.
     */
    private static final int COLLECT_BY_STATE = 0;
    private static final int CIRCLE_BY_STATE = 1;
    /**
     * Remembers which tab is shown, so a repeated click on the same tab does not rebuild the list.
     */
    private EventStateHolder stateHolder;
    private SelectIndetityListener selectIndetityListener;

    /**
     * Starts the picker in single mode for a result; the caller receives it in onActivityResult
     * with request code 19.
     */
    public static void startSelectByCollectActivity(Activity context) {
        Intent intent = new Intent(context, SelectCollectIdentity.class);
        selectMethod = SelectMethod.single;
        context.startActivityForResult(intent, 19);
    }

    /**
     * Mode and share data go into static fields, not into the Intent; ensureUi reads them when the
     * activity starts.
     */
    public static void startShareFriendActivity(Context context,
            ShareListener.ShareType shareType, String shareUserId, String shareContent,
            CollectFriendsOnClickListener.ShareEndCallBack endCallBack) {
        Intent intent = new Intent(context, SelectCollectIdentity.class);
        selectMethod = SelectMethod.share;
        SelectCollectIdentity.shareType = shareType;
        SelectCollectIdentity.shareUserId = shareUserId;
        SelectCollectIdentity.shareContent = shareContent;
        SelectCollectIdentity.endCallBack = endCallBack;
        context.startActivity(intent);
    }

    /**
     * Holds the selected tab index; a new holder starts at 0, which is the collect tab.
     */
    private static class EventStateHolder {
        private int eventState;

        public void setEventState(int eventState) {
            this.eventState = eventState;
        }

        public int getEventState() {
            return eventState;
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.select_identity_activity;
    }

    @Override
    protected String getActivityTitle() {
        // Share mode gets the share title; single, mulit and sendDynamic all fall back to the
        // collect title.
        return selectMethod == SelectMethod.single ? localization
                .getLanguage("collect_identity_activity_title")
                : (selectMethod == SelectMethod.share ? localization
                        .getLanguage("share_activity_title") : localization
                        .getLanguage("collect_identity_activity_title"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateHolder = new EventStateHolder();
        // The holder was just created, so eventState is 0 and the first button is pressed.
        // mButtonGroup must already be assigned by this point, and ensureUi is the only place that
        // assigns it.
        if (stateHolder.getEventState() == COLLECT_BY_STATE) {
            mButtonGroup.setPusedButtonIndex(0);
        } else {
            mButtonGroup.setPusedButtonIndex(1);
        }
        mButtonGroup
                .setOnClickListener(new ButtonGroup.OnClickListenerButtonGroup() {
                    @Override
                    public void onClick(int index) {
                        // Rebuilds the list only on a real tab change: tapping tab 1 while on 0
                        // calls initAdapter(1), while a second tap on 1 does nothing. The index is
                        // recorded either way.
                        if (index == COLLECT_BY_STATE
                                && stateHolder.getEventState() != COLLECT_BY_STATE) {
                            initAdapter(index);
                        } else if (index == CIRCLE_BY_STATE
                                && stateHolder.getEventState() != CIRCLE_BY_STATE) {
                            initAdapter(index);
                        }
                        stateHolder.setEventState(index);
                    }
                });

        // The first post fetches the friend index with no parameters and no dialog. Its success
        // starts the identity request, which in share mode starts the circle request.
        new BaseHttpExcutor(new BaseTask() {
            @Override
            public void onSuccess(String result, ProgressDialog dialog)
                    throws BaseException {
                super.onSuccess(result, dialog);
                ObjectMapper objectMapper = ParserUtil.getParserMapper();
                try {
                    FriendIndexInfo[] friendIndexInfos = objectMapper.readValue(
                            result, FriendIndexInfo[].class);
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < friendIndexInfos.length; i++) {
                        FriendIndexInfo friendIndexInfo = friendIndexInfos[i];
                        // Keeps only entries whose sub is 2 or 3 and joins their ids with a
                        // trailing comma: ids 5 and 9 give "5,9,", and no match gives an empty
                        // string.
                        if (friendIndexInfo.getSub() == 2
                                || friendIndexInfo.getSub() == 3) {
                            stringBuilder.append(friendIndexInfo
                                    .getFriendIdentity_id()).append(",");
                        }

                    }
                    AjaxParams params = new AjaxParams();
                    params.put("identityIds", stringBuilder.toString());
                    // The identity request reuses the dialog it was given. Its final flag is true
                    // only in single mode, where this is the last request of the chain.
                    new BaseHttpExcutor(new BaseTask() {

                        @Override
                        public void onSuccess(String result,
                                ProgressDialog dialog) throws BaseException {
                            super.onSuccess(result, dialog);
                            ObjectMapper objectMapper = ParserUtil
                                    .getParserMapper();
                            try {
                                IdentityInfo[] identityInfos2 = objectMapper
                                        .readValue(result,
                                                IdentityInfo[].class);
                                // A null or empty response adds nothing, but the following steps
                                // still run.
                                if (identityInfos2 != null
                                        && identityInfos2.length > 0) {
                                    for (IdentityInfo identityInfo : identityInfos2) {
                                        identityInfos.add(identityInfo);
                                    }
                                }
                                // Single mode shows the identities right away; share mode loads
                                // the circles first and shows the lists after that.
                                if (selectMethod == SelectMethod.single) {
                                    initAdapter(COLLECT_BY_STATE);
                                } else if (selectMethod == SelectMethod.share) {
                                    // The circle request passes the same dialog, the flag true and
                                    // no parameters.
                                    new BaseHttpExcutor(new BaseTask() {
                                        @Override
                                        public void onSuccess(String result,
                                                ProgressDialog dialog)
                                                throws BaseException {
                                            super.onSuccess(result, dialog);
                                            ObjectMapper objectMapper = ParserUtil
                                                    .getParserMapper();
                                            try {
                                                AllCircleResult allCircleResult = objectMapper
                                                        .readValue(
                                                                result,
                                                                AllCircleResult.class);
                                                // Drops and refills the local CircleEntity table,
                                                // then adds the same data to the in-memory list. A
                                                // null result skips all of this, and initAdapter is
                                                // not called.
                                                if (allCircleResult != null) {
                                                    MingxinpianApp.dbUtils
                                                            .dropTable(CircleEntity.class);
                                                    MingxinpianApp.dbUtils
                                                            .saveAll(allCircleResult
                                                                    .getData());

                                                    List<CircleEntity> circleDatas = allCircleResult
                                                            .getData();
                                                    if (circleDatas != null) {
                                                        allCircleDatas
                                                                .addAll(circleDatas);
                                                    }
                                                    // Shows the collect tab, which matches the pressed
                                                    // first button.
                                                    initAdapter(COLLECT_BY_STATE);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                throw new BaseException(e);
                                            }
                                        }
                                    }, localization
                                            .getLanguage("processing"), dialog,
                                            true).exutorForPost(
                                            SelectCollectIdentity.this.context,
                                            UrlConfig
                                                    .getUrlPath(UrlConfig.MY_CIRCLE_INFOS),
                                            new AjaxParams());
                                }

                            } catch (Exception e) {
                                // Parse failures are printed and rethrown as BaseException, so the
                                // task that made the request gets the error.
                                e.printStackTrace();
                                throw new BaseException(e);
                            }
                        }
                    }, localization.getLanguage("processing"), dialog,
                            (selectMethod == SelectMethod.single)).exutorForPost(
                            SelectCollectIdentity.this.context, UrlConfig
                                    .getUrlPath(UrlConfig.IDENTITY_INFO),
                            params);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(e);
                }
            }
        }, localization.getLanguage("processing"), null, false)
                .exutorForPost(context,
                        UrlConfig.getUrlPath(UrlConfig.FRIENDS_INDEX),
                        new AjaxParams());
    }

    /**
     * Wires the title bar and builds the listener from the current mode and share data. It then
     * sets up the tab bar for the mode, binds the list views and calls
     * initAdapter(COLLECT_BY_STATE) to show whatever identities are loaded so far.
     */
    @Override
    protected void ensureUi() throws BaseException {
        super.ensureUi();
        setLeftAction(R.drawable.title_back_action, onBackClickListener);
        // In the callback, success forwards to the caller and then closes. Both shareDynamic
        // variants close first and then forward the chosen identity or circle. With no caller
        // callback, each one just closes.
        selectIndetityListener = SelectIndetityListener.getInstance(context,
                selectMethod, shareType, shareUserId, shareContent,
                new CollectFriendsOnClickListener.ShareEndCallBack() {
                    @Override
                    public void success() {
                        if (endCallBack != null) {
                            endCallBack.success();
                        }
                        finish();
                    }

                    @Override
                    public void shareDynamic(int shareUserId,
                            IdentityInfo identityInfo) {
                        finish();
                        if (endCallBack != null) {
                            endCallBack.shareDynamic(shareUserId, identityInfo);
                        }
                    }

                    @Override
                    public void shareDynamic(int shareUserId,
                            CircleEntity circleEntity) {
                        finish();
                        if (endCallBack != null) {
                            endCallBack.shareDynamic(shareUserId, circleEntity);
                        }
                    }
                });
        mButtonGroup = (ButtonGroup) findViewById(R.id.filter_button);
        mButtonGroup.addButtons(
                localization.getLanguage("collect_by"),
                localization.getLanguage("circle"));
        // Only share mode keeps the tab bar. Only mulit mode shows a right button, labelled with a
        // fixed string, that runs onComfrimClickListener.
        if (selectMethod == SelectMethod.single) {
            setRightActionVisible(false);
            mButtonGroup.setVisibility(View.GONE);
        } else if (selectMethod == SelectMethod.share) {
            setRightActionVisible(false);
        } else if (selectMethod == SelectMethod.mulit) {
            mButtonGroup.setVisibility(View.GONE);
            setRightActionVisible(true);
            setRightButtonAction("完成", onComfrimClickListener);
        } else {
            mButtonGroup.setVisibility(View.GONE);
            setRightActionVisible(false);
        }
        listView = (ListView) findViewById(R.id.list_view);
        groupListView = (ListView) findViewById(R.id.list_group_view);
        emptyLayout = (RelativeLayout) findViewById(android.R.id.empty);
        emptyContentTv = (TextView) findViewById(R.id.empty_content);
        initAdapter(COLLECT_BY_STATE);
    }

    /**
     * Picks the list by mode and tab. Single mode ignores index and always shows identities; share
     * mode shows identities for 0 and circles for 1; mulit and sendDynamic leave the views as they
     * are. Each branch creates its adapter the first time data exists and afterwards only calls
     * notifyDataSetChanged. An empty list shows the empty layout with a matching message instead.
     */
    private void initAdapter(int index) {
        if (selectMethod == SelectMethod.single) {
            listView.setVisibility(View.VISIBLE);
            groupListView.setVisibility(View.GONE);
            if (adapter == null) {
                // With no data yet, adapter stays null, so a later call can still create it.
                if (identityInfos == null || identityInfos.isEmpty()) {
                    emptyContentTv.setText(R.string.collect_is_empty);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    adapter = new SelectIdentityAdapter(context, identityInfos,
                            selectIndetityListener, selectMethod);
                    listView.setAdapter(adapter);
                }
            } else {
                // Once created, the adapter is kept even if the list is empty again; the empty
                // layout is shown in its place.
                if (identityInfos == null || identityInfos.isEmpty()) {
                    emptyContentTv.setText(R.string.collect_is_empty);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (selectMethod == SelectMethod.share) {
            if (index == COLLECT_BY_STATE) {
                listView.setVisibility(View.VISIBLE);
                groupListView.setVisibility(View.GONE);
                if (adapter == null) {
                    if (identityInfos == null || identityInfos.isEmpty()) {
                        emptyContentTv.setText(R.string.collect_is_empty);
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                        adapter = new SelectIdentityAdapter(context,
                                identityInfos, selectIndetityListener,
                                selectMethod);
                        listView.setAdapter(adapter);
                    }
                } else {
                    if (identityInfos == null || identityInfos.isEmpty()) {
                        emptyContentTv.setText(R.string.collect_is_empty);
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (index == CIRCLE_BY_STATE) {
                listView.setVisibility(View.GONE);
                groupListView.setVisibility(View.VISIBLE);
                if (groupAdapter == null) {
                    if (allCircleDatas == null || allCircleDatas.size() <= 0) {
                        emptyContentTv.setText(R.string.group_is_empty);
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                        groupAdapter = new SelectCircleAdapter(context,
                                allCircleDatas, selectIndetityListener,
                                selectMethod);
                        groupListView.setAdapter(groupAdapter);
                    }
                } else {
                    if (allCircleDatas == null || allCircleDatas.size() <= 0) {
                        emptyContentTv.setText(R.string.group_is_empty);
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                        groupAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back button only closes the activity; no result is set here.
     */
    private android.view.View.OnClickListener onBackClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * ensureUi attaches this only in mulit mode. The share branch would also ask the listener for
     * the selection.
     */
    private android.view.View.OnClickListener onComfrimClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectMethod == SelectMethod.mulit) {
                selectIndetityListener.getSelectIndetitys();
            } else if (selectMethod == SelectMethod.share) {
                selectIndetityListener.getSelectIndetitys();
            }
        }
    };

    /**
     * The picker's modes; sendDynamic is the one SelectIndetityOrCircle passes to the listener and
     * the adapters.
     */
    public static enum SelectMethod {
        single, mulit, share, sendDynamic;
    }
}
