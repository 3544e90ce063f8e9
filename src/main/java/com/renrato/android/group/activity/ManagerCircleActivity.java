/*
 * Shows the members of one circle in a pull-to-refresh list and lets a manager edit them. Circle
 * id, name, type, role and creator identity are kept in static fields set by startManagerCircle
 * before the activity launches. onCreate finishes at once when no circle id was set. Otherwise
 * getData posts to the member endpoint in pages of 20, with an optional name filter, and rebuilds
 * the shared circleResults list that the adapter displays. The 管理/完成 button toggles isEdit, which
 * decides whether initAdapter hands the remove listener to the adapter. Results from the
 * collection picker (19/20) add a member, and results from QR sign-in (2022/2023) mark a member as
 * present.
 */
package com.renrato.android.group.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renrato.android.PickBitmapActivity;
import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseExcutor;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.edit.load.CreateNewsCardUtils;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.adapter.CircleMemberAdapter;
import com.renrato.android.group.bean.CircleMemberResult;
import com.renrato.android.group.bean.CircleUserInfoBean;
import com.renrato.android.group.listener.CircleMamberRemoveLongClickListener;
import com.renrato.android.group.view.ScrollOverListView;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.ResourceUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.android.widget.OnBitmapPickedListener;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.zxing.capture.CaptureTwoDissmissActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * <p>
 * ManagerCircleActivity 管理圈子Activity
 * </p>
 */
public class ManagerCircleActivity extends BaseActivity implements ScrollOverListView.OnPullDownListener {
    /**
     * Manage mode flag; getActivityTitle uses it to pick the title key, and initAdapter uses it to
     * attach or detach the member remove listener.
     */
    private boolean isEdit;
    /**
     * The one backing list passed to CircleMemberAdapter; getData clears and appends to it, the
     * remove callback deletes from it and the sign-in result edits its entries, so each change is
     * followed by a notify on the adapter.
     */
    private List<CircleUserInfoBean> circleResults = new ArrayList<CircleUserInfoBean>();
    private ScrollOverListView circleListView;
    /**
     * Static rather than an intent extra, so these values belong to the most recent
     * startManagerCircle call; onCreate treats a null circleId as "nothing to show" and finishes.
     */
    private static String circleId;
    private static String circleName;
    private static String circleType;
    private CircleMemberAdapter memeberAdapter;
    /**
     * Compared in ensureUi with the manager_circle_user_str resource string; a match shows the
     * manage button even when the creator identity is not the user's.
     */
    private static String role;
    private static String creatorIdentityId;
    private LinearLayout managerLayout;
    private LinearLayout managerLayoutLine;
    private EditText searchContent;
    private Button searchButton;
    /**
     * Index sent as page_index on the next load-more. A refresh requests index 0 and then sets
     * page to 1; each parsed load-more response increments it, e.g. refresh sends 0 (page becomes
     * 1), onMore sends 1 (page becomes 2).
     */
    private int page = 1;
    /**
     * Sent as member_name on every request, so paging keeps the current filter; it is set by the
     * search button and reset to null after a member is added.
     */
    private String currentSearchContent = null;

    /**
     * @param context
     * @param circleId
     * @param circleName
     * @param circleType
     * @param creatorIdentityId
     * @param role
     */
    public static void startManagerCircle(Context context, String circleId, String circleName, String circleType,
            String creatorIdentityId, String role) {
        // The intent carries no extras; the activity reads the static fields assigned just below,
        // so they must be set before startActivity.
        Intent intent = new Intent(context, ManagerCircleActivity.class);
        ManagerCircleActivity.circleId = circleId;
        ManagerCircleActivity.circleName = circleName;
        ManagerCircleActivity.circleType = circleType;
        ManagerCircleActivity.role = role;
        ManagerCircleActivity.creatorIdentityId = creatorIdentityId;
        context.startActivity(intent);
    }

    /**
     * @see com.renrato.android.main.BaseActivity#getLayout()
     */
    @Override
    protected int getLayout() {
        return R.layout.manager_circle_activity;
    }

    /**
     * @see com.renrato.android.main.BaseActivity#getActivityTitle()
     */
    @Override
    protected String getActivityTitle() {
        // 初始化title
        return !this.isEdit ? localization.getLanguage("member_circle_activity_title") : localization
                .getLanguage("manager_circle_activity_title");
    }

    /**
     * @see com.renrato.android.main.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guards against a launch that did not go through startManagerCircle, since every request
        // needs the circle id.
        if (circleId == null) {
            finish();
            return;
        }
        // Creates the adapter over the still empty list; this needs circleListView, which ensureUi
        // assigns, to exist already.
        this.initAdapter(0, true);
        this.circleListView.refresh();
        // The first getData(true) only runs here when the list reports canRefleash after
        // refresh(); the flag is cleared before onRefresh is called.
        if (this.circleListView.canRefleash) {
            this.circleListView.canRefleash = false;
            this.onRefresh();
        }
    }

    /**
     * getData(获取列表数据)
     * 
     * @param isRefresh
     */
    private void getData(final boolean isRefresh) {
        AjaxParams params = new AjaxParams();
        params.put("id", circleId);
        params.put("member_name", this.currentSearchContent);
        // Page size 20 is also the value onSuccess compares against to decide whether more pages
        // may exist.
        params.put("page_count", String.valueOf(20));
        // A refresh always restarts from index 0 regardless of the current page counter.
        if (isRefresh) {
            params.put("page_index", String.valueOf(0));
        } else {
            params.put("page_index", String.valueOf(this.page));
        }
        new BaseHttpExcutor(new BaseTask() {

            @Override
            public void onFailure(String strMsg, ProgressDialog progressDialog) {
                // On network failure the list is redrawn with what it already holds, and whichever
                // gesture started the request, refresh or load-more, is completed so the spinner
                // stops.
                super.onFailure(strMsg, progressDialog);
                initAdapter(0, true);
                if (isRefresh) {
                    circleListView.onRefreshComplete();
                } else {
                    circleListView.onLoadComplete();
                }
            }

            @Override
            public void onSuccess(String content, ProgressDialog progressDialog) throws BaseException {
                super.onSuccess(content, progressDialog);
                ObjectMapper mapper = ParserUtil.getParserMapper();
                try {
                    CircleMemberResult result = mapper.readValue(content, CircleMemberResult.class);
                    // A null parse result counts as a connection error; the list is left unchanged
                    // and only the pending gesture is completed.
                    if (null == result) {
                        initAdapter(0, true);
                        WidgetUtil.ToastMessage(context, R.string.connection_error);
                        if (isRefresh) {
                            circleListView.onRefreshComplete();
                        } else {
                            circleListView.onLoadComplete();
                        }
                        return;
                    }
                    // Page state changes only after a successful parse: a refresh discards old
                    // rows, a load-more advances the counter.
                    if (isRefresh) {
                        circleResults.clear();
                        page = 1;
                    } else {
                        page++;
                    }
                    List<CircleUserInfoBean> moreList = result.getData();
                    // An empty or missing page ends paging by disabling pull-load.
                    if (null == moreList || moreList.isEmpty()) {
                        initAdapter(0, true);
                        if (isRefresh) {
                            circleListView.onRefreshComplete();
                        } else {
                            circleListView.onLoadComplete();
                        }
                        circleListView.setmEnablePullLoad(false);
                    } else {
                        circleResults.addAll(moreList);
                        initAdapter(0, true);
                        // Fewer than 20 rows means the last page, e.g. 13 rows disables pull-load.
                        // Exactly 20 keeps it enabled, and if no more exist the next load returns
                        // empty and the branch above disables it.
                        if (20 != moreList.size()) {
                            if (isRefresh) {
                                circleListView.onRefreshComplete();
                            } else {
                                circleListView.onLoadComplete();
                            }
                            circleListView.setmEnablePullLoad(false);
                        } else {
                            circleListView.setmEnablePullLoad(true);
                            if (isRefresh) {
                                circleListView.onRefreshComplete();
                            } else {
                                circleListView.onLoadComplete();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(e);
                }

            }

        }).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CIRCLE_MEMBER), params);
    }

    @Override
    protected void ensureUi() throws BaseException {
        super.ensureUi();
        setLeftAction(R.drawable.title_back_action, onBackClickListener);
        // creatorIdentityId must be numeric or Integer.parseInt throws; a non-null lookup result
        // means one of the user's own identities created the circle.
        IdentityInfo usrInfo = null == creatorIdentityId ? null : MingxinpianApp.getUserIdentityProvider()
                .getIdentityById(Integer.parseInt(creatorIdentityId));
        if (null != usrInfo) { // 创建者身份属于当前用户
            setRightActionVisible(true);
            setRightButtonAction("管理", onManagerClickListener);
        } else if (ResourceUtil.getString(R.string.manager_circle_user_str).equals(role)) {
            setRightActionVisible(true);
            setRightButtonAction("管理", onManagerClickListener);
        } else {
            setRightActionVisible(false);
        }
        Button colllectAddBt = (Button) findViewById(R.id.from_collect_add);
        colllectAddBt.setOnClickListener(addOnClickListener);
        Button twoDimensionCodeSign = (Button) findViewById(R.id.to_desimiss_sign_in);
        twoDimensionCodeSign.setOnClickListener(twoDimensionCodeSignClickListener);
        // The list and its pull-down listener are set up here, and initAdapter dereferences
        // circleListView, so this method must run before onCreate's initAdapter call.
        this.circleListView = (ScrollOverListView) this.findViewById(R.id.list_view);
        this.circleListView.showRefresh = true;
        this.circleListView.canRefleash = false;
        this.circleListView.setOnPullDownListener(this);
        // 管理布局
        this.managerLayout = (LinearLayout) this.findViewById(R.id.manager_layout);
        this.managerLayoutLine = (LinearLayout) this.findViewById(R.id.manager_layout_line);
        this.searchContent = (EditText) this.findViewById(R.id.common_search_text_content);
        this.searchButton = (Button) this.findViewById(R.id.common_search_buttom);
        this.searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The trimmed text becomes the filter; an empty box sends an empty member_name
                // instead of null.
                String searchContent = ManagerCircleActivity.this.searchContent.getText().toString().trim();
                currentSearchContent = searchContent;
                if (searchContent.length() > 0) {
                    isCurrentSearchStatus = true;
                } else {
                    isCurrentSearchStatus = false;
                }
                // Every search restarts at index 0 so the filtered list replaces the old rows.
                getData(true);
            }
        });
    }

    /**
     * 进入管理按钮
     */
    private View.OnClickListener onManagerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Entering manage mode shows the manager layouts, and re-running initAdapter attaches
            // the remove listener because isEdit is now true; the right button then switches to
            // 完成.
            isEdit = true;
            managerLayout.setVisibility(View.VISIBLE);
            managerLayoutLine.setVisibility(View.VISIBLE);
            initAdapter(0, true);
            setRightButtonAction("完成", onComfrimClickListener);
        }
    };

    /**
     * 完成点击监听器
     */
    private View.OnClickListener onComfrimClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Leaving manage mode hides the layouts, and initAdapter detaches the remove listener.
            isEdit = false;
            managerLayout.setVisibility(View.GONE);
            managerLayoutLine.setVisibility(View.GONE);
            initAdapter(0, true);
            setRightButtonAction("管理", onManagerClickListener);
        }
    };

    /**
     * 判断是否进行过搜索操作
     */
    private boolean isCurrentSearchStatus = false;

    /**
     * back监听器
     */
    private View.OnClickListener onBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * 删除点击监听器
     */
    private CircleMamberRemoveLongClickListener circleMamberRemoveLongClickListener = new CircleMamberRemoveLongClickListener(
            new CircleMamberRemoveLongClickListener.DeleteCardCallBack() {

                @Override
                public void callBack(int selfCardMyId) {
                    // Removes only the first member whose userId equals the deleted id, skipping
                    // null entries, then notifies the adapter, which shares this list.
                    Iterator<CircleUserInfoBean> iterator = circleResults.iterator();
                    while (iterator.hasNext()) {
                        CircleUserInfoBean circleUser = iterator.next();
                        if (null != circleUser) {
                            if (selfCardMyId == circleUser.getUserId()) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                    memeberAdapter.notifyDataSetChanged();
                }

                /**
                 * @see com.renrato.android.group.listener.CircleMamberRemoveLongClickListener.DeleteCardCallBack#signBack(int)
                 */
                @Override
                public void signBack(int instanceOrgId) {
                    // The sign callback changes no rows here; it only asks the adapter to redraw.
                    memeberAdapter.notifyDataSetChanged();

                }
            }, circleId);

    /**
     * 从收藏添加成员
     */
    private View.OnClickListener addOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the collection picker; its result is handled in onActivityResult under request
            // code 19 with result code 20.
            SelectCollectIdentity.startSelectByCollectActivity(context);
        }

    };
    /**
     * 二维码签到
     */
    private View.OnClickListener twoDimensionCodeSignClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Starts QR scanning in sign_in mode for this circle.
            CaptureTwoDissmissActivity.startActivity(ManagerCircleActivity.this,
                    CaptureTwoDissmissActivity.CaptureType.sign_in, circleId, false);
        }
    };

    /**
     * @param postion
     * @param isPush
     */
    private void initAdapter(int postion, boolean isPush) {
        // First call: builds the adapter and jumps to postion only when isPush is false. Later
        // calls: isPush only notifies, keeping the scroll position; otherwise it scrolls to
        // postion and invalidates. Both paths then set or clear the remove listener from isEdit.
        if (null == memeberAdapter) {
            memeberAdapter = new CircleMemberAdapter((ManagerCircleActivity) context, circleId, circleName, circleType,
                    circleResults, circleMamberRemoveLongClickListener);
            circleListView.setAdapter(memeberAdapter);
            if (!isPush) {
                circleListView.setSelection(postion);
            }
        } else if (isPush) {
            memeberAdapter.notifyDataSetChanged();
        } else {
            circleListView.setSelection(postion);
            memeberAdapter.notifyDataSetInvalidated();
        }
        if (isEdit) {
            memeberAdapter.setCircleMemberRomveLongClickListener(circleMamberRemoveLongClickListener);
        } else {
            memeberAdapter.setCircleMemberRomveLongClickListener(null);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * onActivityResult这个方法的含义是startActivityForResult，我的另一个activity,我可以执行完这个activity之后，把结果返回给我
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     *      android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the chosen identity serialized under select_identity_data; only its
        // identity id is sent to the import endpoint.
        if (requestCode == 19 && resultCode == 20) {
            IdentityInfo selectIdentity = (IdentityInfo) data.getSerializableExtra("select_identity_data");
            if (null != selectIdentity) { //执行添加动作
                AjaxParams params = new AjaxParams();
                params.put("circleId", circleId);
                params.put("identityIds", String.valueOf(selectIdentity.getIdentityId()));
                new BaseHttpExcutor(new BaseTask() {

                    @Override
                    public void onSuccess(String content, ProgressDialog progressDialog) throws BaseException {
                        super.onSuccess(content, progressDialog);
                        try {
                            JSONObject jsonObject  = new JSONObject(content);
                            String msg = jsonObject.getString("msg");
                            // The server signals success through msg equal to "success". The
                            // search box and filter are then cleared and the list reloads from
                            // index 0 so the new member shows; any other msg is shown as a toast.
                            if ("success".equals(msg)) {
                                WidgetUtil.ToastMessage(context, "添加成功");
                                searchContent.setText("");
                                currentSearchContent = null;
                                getData(true);
                            } else {
                                WidgetUtil.ToastMessage(context, msg);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new BaseException(e);
                        }
                    }
                }, localization.getLanguage("processing"), null, true).exutorForPost(context,
                        UrlConfig.getUrlPath(UrlConfig.IMPORT_MEMBER), params);
            }
        } else if (requestCode == 2022 && resultCode == 2023) {
            // The identity id comes from the extra key "idnetityId", spelled as it stands.
            final String identityId = data.getStringExtra("idnetityId");
            new BaseExcutor(new BaseTask() {
                private int selectPostion = 0;

                @Override
                public void doTask() {
                    super.doTask();
                    // Marks only the first member with a matching identity id as on site (atSite
                    // 1) and records its index. With no match, or a null id, selectPostion stays
                    // 0.
                    if (null != identityId) {
                        int i = 0;
                        for (CircleUserInfoBean circleUserInfoBean : circleResults) {
                            if (identityId.equals(circleUserInfoBean.getIdentityId())) {
                                circleUserInfoBean.setAtSite(1);
                                this.selectPostion = i;
                                break;
                            }
                            i++;
                        }
                    }
                }

                @Override
                public void onPostExecute() {
                    super.onPostExecute();
                    // isPush false makes initAdapter scroll to the signed-in member and invalidate
                    // the list so the new state is drawn.
                    ManagerCircleActivity.this.initAdapter(this.selectPostion, false);
                }
            }, localization.getLanguage("processing")).exutor(context);
        }

    }

    /**
     * Uploads the picked image as the logo of the member's identity; on success the member's logo
     * URL is replaced with the returned thumbnail and the list is redrawn, on failure a toast is
     * shown.
     */
    private OnBitmapPickedListener onBitmapPicked = new OnBitmapPickedListener() {

        @Override
        public void onPicked(Bitmap bitmap) {
            if (bitmap != null) {
                CreateNewsCardUtils.updateImage(context, bitmap, Integer.parseInt(circleUserInfoBean.getIdentityId()),
                        new CreateNewsCardUtils.BitmapUpdateListener() {

                            @Override
                            public void success(String thumUrl) {
                                circleUserInfoBean.setMyLogo(thumUrl);
                                initAdapter(0, true);
                            }

                            @Override
                            public void feid() {
                                WidgetUtil.ToastMessage(context, "上传失败");

                            }
                        }, false);
            }
        }
    };

    /**
     * Offers the image picker only when the member has no logo or the logo URL contains
     * static/images; any other logo leaves the dialog closed.
     */
    public void isHasLogo(final CircleUserInfoBean circleUserInfoBean) {
        String logoUrl = circleUserInfoBean.getMyLogo();
        if (TextUtils.isEmpty(logoUrl)) {
            startPick(circleUserInfoBean);
        } else if (logoUrl.contains("static/images")) {
            startPick(circleUserInfoBean);
        }
    }

    public void startPick(final CircleUserInfoBean circleUserInfoBean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(MingxinpianApp.getLocalization().getLanguage("select_image"));
        // Item index 0 (camera) or 1 (album) is passed unchanged as the pick action.
        String[] items = new String[2];
        items[0] = MingxinpianApp.getLocalization().getLanguage("get_image_by_camra");
        items[1] = MingxinpianApp.getLocalization().getLanguage("get_image_by_album");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The member is handed to the listener before picking starts, so the upload knows
                // which identity the bitmap belongs to.
                onBitmapPicked.onCircleMember(circleUserInfoBean);
                ManagerCircleActivity.startPickBitmapActivity(context, which, onBitmapPicked, true);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    public static void startPickBitmapActivity(Context context, int action,
            final OnBitmapPickedListener onBitmapPicked, boolean needCrop) {
        // The callback is stored statically on PickBitmapActivity and cleared after the first
        // selection, so each pick delivers one bitmap to one listener.
        PickBitmapActivity.setSelectPhotoCallBack(new PickBitmapActivity.SelectPhotoCallBack() {

            @Override
            public void select(Bitmap bitmap) {
                if (onBitmapPicked != null) {
                    onBitmapPicked.onPicked(bitmap);
                }
                PickBitmapActivity.setSelectPhotoCallBack(null);
            }

        });
        Intent intent = new Intent(context, PickBitmapActivity.class);
        intent.putExtra("PickBitmapActivity.INTENT_ACTION", action);
        // The needCrop argument is stored under the INTENT_NO_CROP key as is.
        intent.putExtra("INTENT_NO_CROP", needCrop);
        context.startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Pull-down reloads from index 0.
        this.getData(true);
    }

    @Override
    public void onMore() {
        // Pull-up appends the page at the current counter.
        this.getData(false);
    }

}
