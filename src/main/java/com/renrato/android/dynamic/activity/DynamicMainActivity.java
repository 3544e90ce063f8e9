/*
 * Shows a paged feed of posts in a pull-to-refresh list, first filled from a locally saved draft
 * copy and then from the server. onCreate registers the activity with MessageModel and
 * DynamicManager, loads the draft list in a background task, shows it and starts a refresh;
 * onDestroy removes both registrations. Refresh and load-more requests go through initData, which
 * posts page parameters and, on success, passes the posts through DynamicManager before they reach
 * the list. The list speakDatas is shared with the adapter and changed in place. The delete,
 * praise and comment callbacks patch its entries by speak id and then redraw.
 */
package com.renrato.android.dynamic.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.base.task.BaseExcutor;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.adapter.DynamicMainAdapter;
import com.renrato.android.dynamic.listener.DynamicCmmentListener;
import com.renrato.android.dynamic.listener.MessageReceiver;
import com.renrato.android.dynamic.moble.DynamicManager;
import com.renrato.android.dynamic.req.SpeakBean;
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.android.dynamic.req.SpeakResult;
import com.renrato.android.group.view.ScrollOverListView;
import com.renrato.android.group.view.SelectDisCardPopupWindow;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.message.model.MessageModel;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.ResourceUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

/**
 * 动态
 */
public class DynamicMainActivity extends BaseActivity implements MessageReceiver,ScrollOverListView.OnPullDownListener,DynamicManager.AddDynamicListener{
    // 当前页数
    private int page = 1;
    // 列表实现
    private ScrollOverListView informationListView;
    /**
     * Shown only when an isRefresh pass of initAdapter finds the adapter empty.
     */
    private RelativeLayout emptyLayout;
    /**
     * Built on the first initAdapter call; every later call only notifies it.
     */
    private DynamicMainAdapter adapter;
    /**
     * The adapter is handed this same list, so it is only cleared and refilled, never reassigned;
     * a new list object would leave the adapter showing the old one.
     */
    private List<SpeakChildBean> speakDatas=new ArrayList<SpeakChildBean>();

    @Override
    protected int getLayout() {
        return R.layout.activity_dynamic_layout;
    }

    @Override
    protected String getActivityTitle() {
       return localization.getLanguage("square");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both registrations are removed in onDestroy; the listener callbacks further down arrive
        // through them.
        MessageModel.addMessageReceiver(this);
        DynamicManager.addDynamic(this);
        // Creates the adapter over the still-empty list before the drafts load.
        initAdapter(false);
        // 获取发布动态列表草稿
        new BaseExcutor(new BaseTask() {
            // Filled by doTask and read in onPostExecute, which runs after it.
            private List<SpeakChildBean> drafts;
            @Override
            public void doTask() {
                super.doTask();
                // Slot 2 is the same slot initData writes after a successful refresh, so this
                // shows the last refreshed first page.
                drafts = DataUtil
                        .getSpeakListDraft(2);
                // 初始化所有的身份信息
                DynamicManager.getInstance().initAllIdentityId();
            }
            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // Replaces rather than appends, so the drafts are never shown twice.
                speakDatas.clear();
                speakDatas.addAll(drafts);
                initAdapter(false);
                // 初始化数据,进行刷新
                informationListView.refresh();
                // canRefleash is cleared before onRefresh so the request starts once;
                // refreshDynamic and addDynamic repeat this pattern.
                if (informationListView.canRefleash) {
                    informationListView.canRefleash = false;
                    onRefresh();
                }
            }
        }).exutor();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageModel.removeMessageReceiver(this);
        DynamicManager.removeDynamic(this);
    }

    /**
     * 初始化adapter
     */
    public void initAdapter(final boolean isRefresh) {
        // 刷新Adapter
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter gets a share listener tied to the list view and a callback that
                // scrolls to a post; header views are counted in, so position 3 with one header
                // selects row 4.
                if (adapter == null) {

                    adapter = new DynamicMainAdapter(context,
                            speakDatas,
                            new ShareListener(localization, ShareListener.ShareType.message,informationListView),
                            new DynamicCmmentListener.DynamicCommentCallBack(){
                                @Override
                                public void selectPositon(int position) {
                                    informationListView.setSelection(position
                                            + informationListView
                                            .getHeaderViewsCount());
                                }
                            }, false);
                    informationListView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                // The empty view changes only on isRefresh calls, so the false calls from onCreate
                // leave it as the layout sets it.
                if (isRefresh) {
                    if (adapter.getCount() > 0) {
                        emptyLayout.setVisibility(View.GONE);
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    @Override
    protected void ensureUi() throws BaseException {
        super.ensureUi();
        // Title bar: no left action, and the right action opens the popup through
        // cleanOnClickListener.
        isAddActivity = false;
        setLeftActionVisible(false);
        setRightAction(R.drawable.qrcode_icon, cleanOnClickListener);
        setRightActionVisible(true);

        emptyLayout = (RelativeLayout) findViewById(android.R.id.empty);
        TextView emptyContent = (TextView) findViewById(R.id.empty_content);
        emptyContent.setText(ResourceUtil
                .getString(R.string.dynamic_main_info_is_empty));
        // 信息列表
        informationListView = (ScrollOverListView) findViewById(R.id.circle_main_listview);
        // canRefleash starts false; it is tested after each refresh() call to decide whether to
        // start a request.
        informationListView.showRefresh = true;
        informationListView.canRefleash = false;
        informationListView.hideLoadView = false;
        // The activity answers both pull-down (onRefresh) and load-more (onMore) for this list.
        informationListView.setOnPullDownListener(this);
    }

    /**
     * Listener callback that reloads the feed from the first page.
     */
    @Override
    public void refreshDynamic() {
        // 初始化数据,进行刷新
        informationListView.refresh();
        if (informationListView.canRefleash) {
            informationListView.canRefleash = false;
            onRefresh();
        }
    }

    @Override
    public void receiverDynamic(String circleId) {
    }

    /**
     * 下拉刷新事件
     */
    @Override
    public void onRefresh() {
        // 下拉刷新
        initData(true);
    }

    /**
     * 更多
     */
    @Override
    public void onMore() {
        // Loads the page held in page and appends it.
        initData(false);
    }

    /**
     * Opens SelectDisCardPopupWindow at the bottom centre, anchored to the tapped view.
     */
    private View.OnClickListener cleanOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new SelectDisCardPopupWindow(DynamicMainActivity.this).showAtLocation(
                    v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    };

    /**
     * 初始化列表数据
     */
    public void initData(final boolean isRefresh) {
        // A refresh always asks for pageIndex 0 and then sets page to 1; load-more sends page and
        // increments it on success. So after a refresh the next load-more sends 1, then 2, and so
        // on. A failed load-more leaves page unchanged, so the same page is asked for again.
        AjaxParams params = new AjaxParams();
        // 第多少页
        if (isRefresh) {
            params.put("pageIndex", "0");
        } else {
            params.put("pageIndex", String.valueOf(page));
        }
        // 每页多少条
        params.put("pageCount", String.valueOf(20));
        BaseHttpExcutor baseHttpExcutor = new BaseHttpExcutor(new BaseTask() {
            @Override
            public void onFailure(String strMsg, ProgressDialog dialog) {
                super.onFailure(strMsg, dialog);
                // Redraws so the empty view matches the current list even when the request fails,
                // then stops whichever animation started this request.
                initAdapter(true);
                // 加载不成功 取消 刷新动画
                if (isRefresh) {
                    informationListView.onRefreshComplete();
                } else {
                    informationListView.onLoadComplete();
                }
            }

            @Override
            public void onSuccess(String result, ProgressDialog dialog)
                    throws BaseException {
                super.onSuccess(result, dialog);
                try {
                    // The response JSON is read with the shared ParserUtil mapper; any parse or
                    // later error is printed and rethrown as BaseException.
                    SpeakBean speakResult = ParserUtil.getParserMapper()
                            .readValue(result, SpeakBean.class);

                    if (speakResult != null) {
                        // A successful refresh clears the new-post flag and notifies message
                        // receivers with a null circle id; a load-more does neither.
                        if (isRefresh) {
                            // 刷新成功则刷新信息红点,广播消息列表界面
                            PreferencesUtil.setHasDynamic(false);
                            MessageModel.receiverDynamic(null);
                            page = 1;
                        } else {
                            page++;
                        }

                        final List<SpeakChildBean> speakLists = speakResult
                                .getData();
                        if (speakLists != null && !speakLists.isEmpty()) {
                            // Posts are handed to DynamicManager, which passes the list to show
                            // into notifyData; speakDatas is changed there, not here.
                            DynamicManager.getInstance()
                                    .getDynamicIndetityEntity(context, speakLists,isRefresh,new DynamicManager.DynamicIdentityCallBack(){
                                        @Override
                                        public void notifyData(
                                                List<SpeakChildBean> speakLists){
                                            // On refresh the fresh first page is saved to draft
                                            // slot 2 and replaces the shown list; on load-more it
                                            // is appended.
                                            if (isRefresh) {
                                                // 保存到草稿里面
                                                DataUtil.saveSpeakListDraft(
                                                        2,
                                                        speakLists);
                                                adapter.notifyDataSetInvalidated();
                                                speakDatas.clear();
                                            }
                                            // 封装数据
                                            speakDatas.addAll(speakLists);
                                            // 重新的刷新页面
                                            initAdapter(true);
                                            // A short page means the server has no more: 13 posts
                                            // stop the animation and disable pull-load, while
                                            // exactly 20 keep load-more enabled.
                                            if (20 != speakLists.size()) {
                                                if (isRefresh) {
                                                    informationListView.onRefreshComplete();
                                                } else {
                                                    informationListView.onLoadComplete();
                                                }
                                                informationListView.setmEnablePullLoad(false);
                                            } else {
                                                informationListView.setmEnablePullLoad(true);
                                                // 重新刷新
                                                if (isRefresh) {
                                                    informationListView.onRefreshComplete();
                                                } else {
                                                    informationListView.onLoadComplete();
                                                }
                                            }
                                        }
                                    });
                        } else {
                            // 此时没有数据
                            if (isRefresh) {
                                // An empty refresh result clears the list so the empty view shows;
                                // an empty load-more keeps what is shown and only turns off
                                // further loading.
                                adapter.notifyDataSetInvalidated();
                                speakDatas.clear();
                            }
                            // 没有数据了 重新刷新一次页面
                            initAdapter(true);
                            if (isRefresh) {
                                informationListView.onRefreshComplete();
                            } else {
                                informationListView.onLoadComplete();
                            }
                            informationListView.setmEnablePullLoad(false);
                        }
                    } else {
                        // 重新刷新一次页面
                        initAdapter(true);
                        // 服务端或者解析出错
                        WidgetUtil.ToastMessage(context, R.string.connection_error);
                        // A null parse result keeps the current list and pull-load setting; only
                        // the animation is stopped.
                        if (isRefresh) {
                            informationListView.onRefreshComplete();
                        } else {
                            informationListView.onLoadComplete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(e);
                }
            }
        });

        // The request is posted to the COMPANY_IN_RUMOR address from UrlConfig.
        baseHttpExcutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.COMPANY_IN_RUMOR),
                params);
    }

    @Override
    public void deleteDynamic(boolean isMyIdentity,final SpeakChildBean speakChildBean) {
        // The work runs in onPostExecute. Only the first entry with a matching speak id is
        // removed, then the list is redrawn with the empty-view check.
        new BaseExcutor(new BaseTask(){
            @Override
            public void onPostExecute() {
                super.onPostExecute();
                if (speakDatas != null && !speakDatas.isEmpty()) {
                    Iterator<SpeakChildBean> iterator = speakDatas.iterator();

                    while (iterator.hasNext()) {
                        SpeakChildBean speakChild = iterator.next();
                        // 名片说说
                        if (speakChild.getSpeak().getSpeakId() == speakChildBean
                                .getSpeak().getSpeakId()) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                initAdapter(true);
            }
        }).exutor();
    }

    @Override
    public void priaseDynamic(final SpeakChildBean speakChildBean) {
        // When the list already holds this object (by equals), the adapter already reflects its
        // like state, so only a redraw is done. Otherwise the entry with the same speak id takes
        // the like flag and count.
        if (!speakDatas.contains(speakChildBean)) {
            new BaseExcutor(new BaseTask(){
                @Override
                public void doTask() {
                    super.doTask();
                    if (speakDatas != null && !speakDatas.isEmpty()) {
                        Iterator<SpeakChildBean> iterator = speakDatas.iterator();

                        while (iterator.hasNext()) {
                            SpeakChildBean speakChild = iterator.next();
                            SpeakResult speak = speakChild.getSpeak();
                            if (speak.getSpeakId() == speakChildBean.getSpeak()
                                    .getSpeakId()) {
                                speak.setiHaveLike(speakChildBean.getSpeak()
                                        .getiHaveLike());
                                speak.setLikeCount(speakChildBean.getSpeak()
                                        .getLikeCount());
                                break;
                            }
                        }
                    }
                    initAdapter(true);
                }
            }).exutor();
        } else {
            initAdapter(true);
        }

    }

    @Override
    public void commentDynamic(final SpeakChildBean speakChildBean) {
        // Same matching as praise, but it copies the comment count and the comment list.
        if (!speakDatas.contains(speakChildBean)) {
            new BaseExcutor(new BaseTask(){
                @Override
                public void doTask() {
                    super.doTask();
                    if (speakDatas != null && !speakDatas.isEmpty()) {
                        Iterator<SpeakChildBean> iterator = speakDatas.iterator();

                        while (iterator.hasNext()) {
                            SpeakChildBean speakChild = iterator.next();
                            SpeakResult speak = speakChild.getSpeak();
                            if (speak.getSpeakId() == speakChildBean.getSpeak()
                                    .getSpeakId()) {
                                speak.setCommentCount(speakChildBean.getSpeak()
                                        .getCommentCount());
                                speakChild.setCommentInfos(speakChildBean
                                        .getCommentInfos());
                                break;
                            }
                        }
                    }
                    initAdapter(true);
                }
            }).exutor();

        } else {
            initAdapter(true);
        }

    }

    /**
     * The new post is not inserted directly; the whole feed is reloaded from page 0.
     */
    @Override
    public void addDynamic(SpeakChildBean speakChildBean) {
        // 全部进行刷新
        informationListView.refresh();
        if (informationListView.canRefleash) {
            informationListView.canRefleash = false;
            onRefresh();
        }
    }
}
