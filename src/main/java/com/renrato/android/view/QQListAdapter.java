/*
 * Binds an expandable friends list: group rows use the base adapter's map binding plus an
 * expand/collapse icon, while child rows are bound by hand from an IdentityInfo stored under key
 * "c". The adapter also answers the QQListView pinned-header callbacks, reporting a header state
 * from the child position and writing the group's "g" text into the header. Identities flagged new
 * in the local database get a badge. Long-pressing a child opens a dialog that starts a remove
 * task or a collect task, each guarded against a second concurrent run and registered with a
 * shared TaskManager.
 */
package com.renrato.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.renrato.android.CardViewActivity;
import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.task.RemoveFriendTask;
import com.renrato.android.task.SendCollectTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.util.TextUtil;
import com.renrato.android.util.Utils;
import com.renrato.android.util.WidgetUtil;
import com.renrato.type.IdentityInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * QQ列表适配器
 */
public class QQListAdapter extends SimpleExpandableListAdapter implements QQListView.QQHeaderAdapter {

    /**
     * Activity used to inflate rows, build the long-press dialog, show toasts and start the card
     * view screen.
     */
    private Activity context;
    private QQListView listView;
    /**
     * Identities with isNew = 1; a child row shows its new badge only when this list contains that
     * row's identity.
     */
    private List<IdentityInfo> newIdentityInfos;

    /**
     * Last remove task started, kept so a new delete tap is ignored while this one is still
     * RUNNING.
     */
    private RemoveFriendTask removeFriendTask;
    /**
     * Last collect task started, checked the same way before another one is started.
     */
    private SendCollectTask sendCollectTask;
    /**
     * Every task started from the dialog is added here, even when execute throws.
     */
    private TaskManager taskManager = new TaskManager();

    public QQListAdapter(Activity context, QQListView listView, List<? extends Map<String, ?>> groupData, int groupLayout, String[] groupFrom, int[] groupTo,
            List<? extends List<? extends Map<String, ?>>> childData, int childLayout, String[] childFrom, int[] childTo) {
        super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
        this.context = context;
        this.listView = listView;
        try {
            // The new-flagged identities are loaded once, at construction; on DbException the
            // stack trace is printed and the field stays null.
            newIdentityInfos = MingxinpianApp.dbUtils.findAll(IdentityInfo.class, WhereBuilder.b("isNew", "=", 1));
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the list behind the new badge; rows already on screen keep their badge until they
     * are bound again.
     */
    public void setNewIdentityInfos(List<IdentityInfo> newIdentityInfos) {
        this.newIdentityInfos = newIdentityInfos;
    }

    /*---------以下是顶部item业务--------------*/
    private HashMap<Integer, Integer> groupStatusMap = new HashMap<Integer, Integer>();
    private boolean isLoading;

    // 2: 顶部被推上去, 0: 隐藏, 1: 显示
    public int getQQHeaderState(int groupPosition, int childPosition) {
        // Example with 3 children: childPosition 2 gives 2, childPosition -1 on a collapsed group
        // gives 0, and childPosition 0 or 1 gives 1. With 0 children, -1 equals childCount - 1, so
        // the result is 2 before the collapsed check is reached.
        final int childCount = getChildrenCount(groupPosition);
        if (childPosition == childCount - 1) {
            return 2;
        } else if (childPosition == -1 && !listView.isGroupExpanded(groupPosition)) {
            return 0;
        } else {
            return 1;
        }
    }

    public void configureQQHeader(View header, int groupPosition, int childPosition, int alpha) {
        @SuppressWarnings("unchecked")
        Map<String, String> groupData = (Map<String, String>) getGroup(groupPosition);
        // Group maps are read as String to String; the header text is set only when the map has
        // entries, so an empty map leaves the header's previous text.
        if (!groupData.isEmpty()) {
            ((TextView) header.findViewById(R.id.groupto)).setText(groupData.get("g"));
        }

    }

    public void setGroupClickStatus(int groupPosition, int status) {
        // Statuses are keyed by group position, so they follow positions rather than group
        // content.
        groupStatusMap.put(groupPosition, status);
    }

    public int getGroupClickStatus(int groupPosition) {
        // A group with no recorded status reports 0.
        if (groupStatusMap.containsKey(groupPosition)) {
            return groupStatusMap.get(groupPosition);
        } else {
            return 0;
        }
    }

    /*---------------------------------*/

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A group row is inflated only when no recycled view is passed in.
            convertView = LayoutInflater.from(context).inflate(R.layout.group, null);
        }

        ImageView iv = (ImageView) convertView.findViewById(R.id.groupIcon);
        // The icon is set on every call because a recycled view may still show the other state's
        // image.
        if (isExpanded) {
            iv.setImageResource(R.drawable.btn_browser2);
        } else {
            iv.setImageResource(R.drawable.btn_browser);
        }

        // The base class then binds groupFrom keys into groupTo views of this same view, so the
        // icon set above is kept.
        return super.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.child, null);
        }

        ImageView iv = (ImageView) convertView.findViewById(R.id.groupIcon);

        @SuppressWarnings("unchecked")
        final IdentityInfo identityInfo = (IdentityInfo) ((Map<String, ?>) getChild(groupPosition, childPosition)).get("c");

        TextView childTo = (TextView) convertView.findViewById(R.id.childto);
        childTo.setText(identityInfo.getDisplayName());

        // identityDefluat is passed both as the image shown while loading and as the image shown
        // if loading fails.
        MingxinpianApp.getFinalBitmap().display(iv, identityInfo.getMyLogo(), MingxinpianApp.identityDefluat, MingxinpianApp.identityDefluat);

        TextView aboutMe = (TextView) convertView.findViewById(R.id.about_me);
        String abMe = identityInfo.getAboutMe();
        // Visibility is set in both branches because a recycled row may have hidden or shown the
        // about-me field for another identity.
        if (TextUtils.isEmpty(abMe)) {
            aboutMe.setVisibility(View.GONE);
        } else {
            aboutMe.setVisibility(View.VISIBLE);
            aboutMe.setText(abMe);
        }

        // The badge is also hidden when the list is empty or null-checked as empty, so a recycled
        // row never keeps a stale badge.
        if (!Utils.isEmpty(newIdentityInfos)) {
            if (newIdentityInfos.contains(identityInfo)) {
                convertView.findViewById(R.id.new_icon_view).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.new_icon_view).setVisibility(View.GONE);
            }
        }else{
            convertView.findViewById(R.id.new_icon_view).setVisibility(View.GONE);
        }

        // onclick:启动cardViewActivity看名片
        // longclick: 删除或收藏此人
        convertView.setOnLongClickListener(new FriendItemClick(identityInfo));
        // Both listeners are replaced on every bind so a recycled row never acts on the identity
        // it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the card screen for this identity, passing its id as a string.
                CardViewActivity.startCardViewActivity(context, String.valueOf(identityInfo.getIdentityId()), true, null, null, null);
            }
        });

        return convertView;
    }

    /**
     * Long-press handler tied to one identity, so the dialog acts on the row that was pressed.
     */
    class FriendItemClick implements View.OnLongClickListener {
        private IdentityInfo identityInfo;

        public FriendItemClick(IdentityInfo identityInfo) {
            this.identityInfo = identityInfo;
        }

        @Override
        public boolean onLongClick(View v) {
            String[] options = null;
            // The switch below treats item 0 as remove and item 1 as collect, so both option lists
            // must keep that order.
            if (identityInfo.getSub() == 2) {
                options = TextUtil.getDeleteOrCollectFriendOptions(identityInfo.getDisplayName());
            } else {
                options = TextUtil.getDeleteFriendOptions(identityInfo.getDisplayName());
            }

            new AlertDialog.Builder(context).setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // A tap while the previous remove is still RUNNING is ignored, so only
                            // one remove from this adapter runs at a time.
                            if (removeFriendTask != null && removeFriendTask.getStatus() == AsyncTask.Status.RUNNING) {
                                break;
                            }
                            removeFriendTask = new RemoveFriendTask(context, identityInfo, MingxinpianApp.getLocalization().getLanguage("removing")) {
                                protected void onExecuteOk() {
                                    super.onExecuteOk();
                                    // A task that finishes without success is reported to the user
                                    // as a connection error.
                                    if (!isSuccess()) {
                                        WidgetUtil.ToastMessage(context, R.string.connection_error);
                                    }
                                }

                                protected void onExecuteFailed() {
                                    super.onExecuteFailed();
                                }
                            };

                            try {
                                // Any exception from execute is ignored; finally still registers
                                // the task with taskManager.
                                removeFriendTask.execute();
                            } catch (Exception e) {
                            } finally {
                                taskManager.addTask(removeFriendTask);
                            }
                            break;
                        case 1:
                            // Same guard for collect: a RUNNING collect task blocks a new one.
                            if (sendCollectTask != null && sendCollectTask.getStatus() == AsyncTask.Status.RUNNING) {
                                break;
                            }
                            // Collect is sent with the identity's user id and identity id, with
                            // the other arguments null.
                            sendCollectTask = new SendCollectTask(context, identityInfo.getUserId(), null, identityInfo.getIdentityId(), null, MingxinpianApp.getLocalization()
                                    .getLanguage("waiting")) {
                                @Override
                                protected void onExecuteOk() {
                                    super.onExecuteOk();
                                }

                                @Override
                                protected void onExecuteFailed() {
                                    super.onExecuteFailed();
                                }
                            };
                            try {
                                sendCollectTask.execute();
                            } catch (Exception e) {

                            } finally {
                                taskManager.addTask(sendCollectTask);
                            }
                            break;
                    }
                }
            }).create().show();

            // Returning true consumes the long press, so lifting the finger does not also
            // fire the row's click listener.
            return true;
        }
    }

}
