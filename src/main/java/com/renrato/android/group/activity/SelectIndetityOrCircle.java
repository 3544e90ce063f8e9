/*
 * Lets the user share a dynamic by choosing one of their own identities or one of their circles;
 * the choice goes through SelectIndetityListener in sendDynamic mode to the caller's callback.
 * startShareFriendActivity stores the share data in static fields before launching. onCreate posts
 * for the user's circles, then runs a follow-up task that refreshes the local CircleEntity table
 * and fills both lists. When that task finishes, it closes the dialog and shows the identity tab.
 * initAdapter switches between the identity list and the circle list on tab clicks and shows the
 * empty view when a list has no data.
 */
package com.renrato.android.group.activity;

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
import com.renrato.android.base.task.BaseExcutor;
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
import com.renrato.type.IdentityInfo;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;

public class SelectIndetityOrCircle extends BaseActivity {

    /**
     * Static share data read by ensureUi; each launch overwrites the previous values.
     */
    private static ShareListener.ShareType shareType = null;
    private static String shareUserId = null;
    private static String shareContent = null;
    private static CollectFriendsOnClickListener.ShareEndCallBack endCallBack = null;

    /**
     * Both lists are filled once, in the follow-up task, and back the two adapters.
     */
    private List<CircleEntity> allCircleDatas = new ArrayList<CircleEntity>();
    private List<IdentityInfo> identityInfos = new ArrayList<IdentityInfo>();
    private SelectIdentityAdapter adapter;
    private SelectCircleAdapter groupAdapter;
    private RelativeLayout emptyLayout;
    private TextView emptyContentTv;
    private ListView listView;
    private ListView groupListView;
    private ButtonGroup mButtonGroup;

    /**
     * Tab indexes: 0 for the user's own identities and 1 for circles.
     */
    private static final int COLLECT_BY_STATE = 0;
    private static final int CIRCLE_BY_STATE = 1;
    private EventStateHolder stateHolder;
    private SelectIndetityListener selectIndetityListener;

    /**
     * The mode is always sendDynamic here, so only the share data and the callback are stored.
     */
    public static void startShareFriendActivity(Context context,
            ShareListener.ShareType shareType, String shareUserId, String shareContent,
            CollectFriendsOnClickListener.ShareEndCallBack endCallBack) {
        Intent intent = new Intent(context, SelectIndetityOrCircle.class);
        SelectIndetityOrCircle.shareType = shareType;
        SelectIndetityOrCircle.shareUserId = shareUserId;
        SelectIndetityOrCircle.shareContent = shareContent;
        SelectIndetityOrCircle.endCallBack = endCallBack;
        context.startActivity(intent);
    }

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
        // The title is fixed, since this picker has no mode to choose from.
        return localization
                .getLanguage("share_dynamic_activity_title");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateHolder = new EventStateHolder();
        // A new holder starts at 0, so the first tab is pressed. mButtonGroup is assigned only in
        // ensureUi and must be set by this point.
        if (stateHolder.getEventState() == COLLECT_BY_STATE) {
            mButtonGroup.setPusedButtonIndex(0);
        } else {
            mButtonGroup.setPusedButtonIndex(1);
        }
        mButtonGroup
                .setOnClickListener(new ButtonGroup.OnClickListenerButtonGroup() {
                    @Override
                    public void onClick(int index) {
                        // Same guard as in the collect picker: rebuild only on a real tab change,
                        // and record the index every time.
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

        // Fetches the circles with no parameters and no dialog of its own; the response is handled
        // in a second task rather than inline.
        new BaseHttpExcutor(new BaseTask() {
            @Override
            public void onSuccess(final String result, final ProgressDialog dialog)
                    throws BaseException {
                // result and dialog are final so that the inner task can read them.
                super.onSuccess(result, dialog);
                // doTask does the parsing, the table refresh and the filling of the lists;
                // onPostExecute closes the dialog and shows the list.
                new BaseExcutor(new BaseTask() {
                    @Override
                    public void doTask() {
                        super.doTask();
                        ObjectMapper objectMapper = ParserUtil.getParserMapper();
                        try {
                            AllCircleResult allCircleResult = objectMapper
                                    .readValue(result, AllCircleResult.class);
                            // Identities come from the user identity provider, not the network,
                            // and are added only when the circle result parses to non-null. A
                            // failed parse leaves both lists empty.
                            if (allCircleResult != null) {
                                // Drops the CircleEntity table and saves the fresh circles,
                                // replacing any earlier copy.
                                MingxinpianApp.dbUtils
                                        .dropTable(CircleEntity.class);
                                MingxinpianApp.dbUtils.saveAll(allCircleResult
                                        .getData());

                                List<CircleEntity> circleDatas = allCircleResult
                                        .getData();
                                if (circleDatas != null) {
                                    allCircleDatas.addAll(circleDatas);
                                }
                                identityInfos.addAll(MingxinpianApp
                                        .getUserIdentityProvider()
                                        .getIdentities());
                            }
                        } catch (Exception e) {
                            // Errors are only printed, not rethrown, so doTask ends normally.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    public void onPostExecute() {
                        super.onPostExecute();
                        // Closes the dialog passed to onSuccess if it is still showing, then shows
                        // the identity tab with whatever was loaded.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        initAdapter(COLLECT_BY_STATE);
                    }
                }).exutor();
            }
        }, localization.getLanguage("processing"), null, false)
                .exutorForPost(
                        context,
                        UrlConfig.getUrlPath(UrlConfig.MY_CIRCLE_INFOS),
                        new AjaxParams());
    }

    @Override
    protected void ensureUi() throws BaseException {
        super.ensureUi();
        setLeftAction(R.drawable.title_back_action, onBackClickListener);
        // The listener always gets sendDynamic mode plus the stored share data. Its callback
        // matches the collect picker: success forwards and then closes, while shareDynamic closes
        // and then forwards.
        selectIndetityListener = SelectIndetityListener.getInstance(context,
                SelectCollectIdentity.SelectMethod.sendDynamic, shareType, shareUserId,
                shareContent,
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
        // The tab labels differ from the collect picker: here the first tab lists the user's own
        // identities.
        mButtonGroup.addButtons(
                localization.getLanguage("all_my_card"),
                localization.getLanguage("circle"));
        // There is no right button here, and the tab bar stays visible.
        setRightActionVisible(false);
        listView = (ListView) findViewById(R.id.list_view);
        groupListView = (ListView) findViewById(R.id.list_group_view);
        emptyLayout = (RelativeLayout) findViewById(android.R.id.empty);
        emptyContentTv = (TextView) findViewById(R.id.empty_content);
        // Shows the identity tab, with the identity-empty message until identities are loaded.
        initAdapter(COLLECT_BY_STATE);
    }

    /**
     * Picks the list by tab: 0 shows identities, 1 shows circles, and any other index does
     * nothing. Adapters are created once data exists and afterwards reused with
     * notifyDataSetChanged. Empty data shows the empty layout with a message for that tab.
     */
    private void initAdapter(int index) {
        if (index == COLLECT_BY_STATE) {
            listView.setVisibility(View.VISIBLE);
            groupListView.setVisibility(View.GONE);
            // adapter stays null while there are no identities, so a later call can still create
            // it.
            if (adapter == null) {
                if (identityInfos == null || identityInfos.isEmpty()) {
                    emptyContentTv.setText(R.string.my_identity_is_empty);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    adapter = new SelectIdentityAdapter(context, identityInfos,
                            selectIndetityListener, SelectCollectIdentity.SelectMethod.sendDynamic);
                    listView.setAdapter(adapter);
                }
            } else {
                if (identityInfos == null || identityInfos.isEmpty()) {
                    emptyContentTv.setText(R.string.my_identity_is_empty);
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
                            SelectCollectIdentity.SelectMethod.sendDynamic);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back closes the activity without passing a result.
     */
    private android.view.View.OnClickListener onBackClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
