/*
 * Shows a web page for one item, picked by an integer id and a type code, and adds circle actions
 * when the item is a circle (type 3). For the circle type it fetches the circle's details by POST
 * and stores them under Settings.System keys. The "操作" button, the join handler, exit and dissolve
 * all read the circle back from those keys. The popup offers share, QR code, manage, exit or
 * dissolve, and the last two go through a confirm dialog before a POST. Joining starts from a link
 * tapped in the page, then an identity pick, then onActivityResult. Each successful join, exit or
 * dissolve reloads the page and sets a result carrying "check_in" and "circle_id".
 */
package com.renrato.android.dynamic.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.renrato.android.R;
import com.renrato.android.SelectIdentityActivity;
import com.renrato.android.WebPageActivity;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.QuickMarkActivity;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.activity.CreateGroupActivity;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.group.view.CircleSettingPopupWindow;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import net.tsz.afinal.http.AjaxParams;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DynamicInfoActivity extends WebPageActivity{
    /**
     * Dialog ids that onCreateDialog recognises. The popup's exit and delete handlers pass them to
     * onCreateDialog directly and show the returned dialog themselves.
     */
    public static final int DIALOG_DESTROY_CIRCLE = 2012;
    public static final int DIALOG_EXIT_CIRCLE = 2013;
    /**
     * Ids live in static fields and are also carried as Intent extras; onCreate restores the
     * fields from its own Intent so a recreated screen uses its own ids.
     */
    private static int noticationId;
    private static int dynamicType;
    /**
     * Holds the builder from the most recent onCreateDialog call for either circle dialog; each
     * such call replaces it with a new one.
     */
    private AlertDialog.Builder mBuilder;
    /**
     * Shown until the page finishes loading, then hidden in onLoadComplete.
     */
    private LinearLayout mEmptyView;
    /**
     * Writes the ids both to the static fields and to extras. Example: (ctx, 42, 3) leaves
     * noticationId 42 and dynamicType 3 and puts the same values in the Intent that onCreate
     * reads.
     */
    public static void startNoticationActivity(Context context, int noticationId, int dynamicType) {
        Intent intent = new Intent(context, DynamicInfoActivity.class);
        DynamicInfoActivity.noticationId = noticationId;
        DynamicInfoActivity.dynamicType = dynamicType;
        intent.putExtra("notication_id", noticationId);
        intent.putExtra("dynamic_type", dynamicType);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fallback is the current static value, so an Intent without these extras keeps
        // whatever ids were last set. Both assignments come first in this method, so makeUrl below
        // builds from this screen's ids.
        noticationId = getIntent().getIntExtra("notication_id", noticationId);
        dynamicType = getIntent().getIntExtra("dynamic_type", dynamicType);
        super.onCreate(savedInstanceState);
        // The URL from makeUrl is loaded with two name-value pairs: the stored auth token and
        // client "android".
        loadUrl(makeUrl(), (NameValuePair) new BasicNameValuePair("token", PreferencesUtil.getAuthToken()),
                (NameValuePair) new BasicNameValuePair("client", "android"));
    }
    @Override
    protected int getLayout() {
        return R.layout.activity_card_webview;
    }
    /**
     * Left empty, so this screen does no cookie setup in this hook.
     */
    @Override
    protected void setWebViewParams(CookieManager cookieManager) {
    }
    @Override
    protected void ensureUi() {
        super.ensureUi();
        setLeftAction(R.drawable.title_back_action, onBackClickListener);
        mEmptyView = (LinearLayout) findViewById(R.id.empty_view);
        // Only the circle type gets the "操作" action and the circle-info request; every other type
        // hides the right action.
        if(dynamicType == 3){
            setRightButtonAction("操作", setRightOnclickListener);
            setRightActionVisible(true);
            // The popup, join, exit and dissolve read the circle from the settings keys the 活动
            // tab's row tap writes, so this path writes them for the circle shown.
            AjaxParams params = new AjaxParams();
            params.put("id", String.valueOf(noticationId));
            // The request shows the localized "processing" text while it runs. Its onSuccess maps
            // the JSON reply onto CircleEntity, and any failure while parsing or storing is
            // rethrown as BaseException.
            new BaseHttpExcutor(new BaseTask() {

                @Override
                public void onSuccess(String value, ProgressDialog dialog) throws BaseException {
                    super.onSuccess(value, dialog);
                    try {
                        CircleEntity circle = ParserUtil.getParserMapper().readValue(value, CircleEntity.class);
                        Settings.System.putInt(getContentResolver(), "circle_id", circle.getId());
                        Settings.System.putString(getContentResolver(), "title_name", circle.getNatural_name());
                        Settings.System.putString(getContentResolver(), "circle_logo", circle.getLogo());
                        Settings.System.putInt(getContentResolver(), "circle_involved", circle.getInvolved());
                        Settings.System.putString(getContentResolver(), "circle_creator_identityid", circle.getCreatorIdentityId());
                    } catch (Exception e) {
                        throw new BaseException(e);
                    }
                }
            }, MingxinpianApp.getLocalization().getLanguage("processing"), null, true).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CIRCLE_INFO), params);
        }else{
            setRightActionVisible(false);
        }
    }
    /**
     * Returning true keeps the WebView from loading the join link itself; every other URL returns
     * false.
     */
    @Override
    protected boolean shouldUrlLoading(WebView view, String url) {
        // The circle page's join link picks the card to join with (request 18).
        if (url.contains("custom/card/circle/join")) {
            // The match is a substring test, so any URL containing that path opens the identity
            // picker.
            SelectIdentityActivity.startActivity(this);
            return true;
        }
        return false;
    }
    @Override
    protected void onLoadComplete() {
        super.onLoadComplete();
        // Hidden only after a load completes, so the empty view stays visible while loading.
        mEmptyView.setVisibility(View.GONE);
    }
    /**
     * A new builder and dialog are made on every call. Positive buttons run destroyCircle or
     * otherMemberExit, negative buttons just dismiss, and any other id is handed to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_DESTROY_CIRCLE) {
            mBuilder = new AlertDialog.Builder(this);
            mBuilder.setTitle(MingxinpianApp.getLocalization().getLanguage("dstroy_circle_title"));
            mBuilder.setNegativeButton(MingxinpianApp.getLocalization().getLanguage("delete_order_cancle"), null);
            mBuilder.setPositiveButton(MingxinpianApp.getLocalization().getLanguage("delete_order_comfirm"), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    destroyCircle();
                }});
            dialog = mBuilder.create();
        }else if(DIALOG_EXIT_CIRCLE == id){
            mBuilder = new AlertDialog.Builder(this);
            mBuilder.setTitle(MingxinpianApp.getLocalization().getLanguage("exit_circle_title"));
            mBuilder.setNegativeButton(MingxinpianApp.getLocalization().getLanguage("delete_order_cancle"), null);
            mBuilder.setPositiveButton(MingxinpianApp.getLocalization().getLanguage("delete_order_comfirm"), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    otherMemberExit();
                }});
            dialog = mBuilder.create();
        }else{
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    @Override
    protected String makeUrl() {
        // A zero id falls straight through to the empty result. Example with id 42: type 1 appends
        // "&circleId=42", type 2 appends "&speak_id=42", type 3 appends "?id=42" to its web path.
        if(noticationId != 0){
            if(dynamicType == 1){
                return UrlConfig.getWebPath(UrlConfig.CIRCLE_DYNAMIC_INFO_URL)+"&circleId="+noticationId;
            }else if(dynamicType == 2){
                return UrlConfig.getWebPath(UrlConfig.ONE_DYNAMIC_INFO_URL)+"&speak_id="+noticationId;
            }else if(dynamicType == 3){
                return UrlConfig.getWebPath(UrlConfig.CIRCLE_WEB_INFO)+"?"+"id="+noticationId;
            }
        }
        
        // Reached for id 0 or for a type other than 1, 2 or 3.
        return "";
    }
    @Override
    protected String getActivityTitle() {
        return this.localization.getLanguage("dynamic_content");
    }
    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            // If the page has history, this steps back inside the WebView and calls back(); with
            // no history the screen finishes.
            if(webView.canGoBack()){
                webView.goBack();
                back();
            }else{
                finish();
            }
        }
    };
    /**
     * Handles the circle type's "操作" button. It rebuilds a CircleEntity from the settings keys,
     * using 0 for a missing circle_id or circle_involved. From that entity it picks the popup kind
     * and opens the popup at the bottom centre.
     */
    private View.OnClickListener setRightOnclickListener = new View.OnClickListener() {
        private CircleSettingPopupWindow selectPicPop;
        
        @Override
        public void onClick(View v) {
            // The button stays disabled while the entity and popup are built, then is re-enabled
            // right after the popup is shown.
            v.setEnabled(false);
            CircleSettingPopupWindow.ContactType type = CircleSettingPopupWindow.ContactType.inCircle;
            final CircleEntity circleEntity = new CircleEntity();
            circleEntity.setId(Settings.System.getInt(getContentResolver(), "circle_id", 0));
            circleEntity.setLogo(Settings.System.getString(getContentResolver(), "circle_logo"));
            circleEntity.setNatural_name(Settings.System.getString(getContentResolver(), "title_name"));
            circleEntity.setInvolved(Settings.System.getInt(getContentResolver(), "circle_involved", 0));
            circleEntity.setCreatorIdentityId(Settings.System.getString(getContentResolver(), "circle_creator_identityid"));
            
            // involved 1 is read as membership. The member is a manager only when the creator
            // identity id resolves to one of the user's identities. Example: involved 1 and
            // creator "57", with the user holding identity 57, gives ManagerCircle; an unknown 57
            // gives inCircle; involved 0 gives outCircle.
            if (circleEntity.getInvolved() == 1) {
                IdentityInfo identity = MingxinpianApp.getUserIdentityProvider().getIdentityById(Integer.parseInt(circleEntity.getCreatorIdentityId()));
                if(identity != null){
                    type = CircleSettingPopupWindow.ContactType.ManagerCircle;
                }else{
                    type = CircleSettingPopupWindow.ContactType.inCircle;
                }
            }else {
                type = CircleSettingPopupWindow.ContactType.outCircle;
            }
            selectPicPop = new CircleSettingPopupWindow(context, type, 
                    new CircleSettingPopupWindow.CircleSettingListener() {
                
                @Override
                public void share(View v) {
                    // Shares with ShareType.activity and a null third argument.
                    ShareListener shareListener = new ShareListener(MingxinpianApp.getLocalization(), ShareListener.ShareType.activity, null);
                    shareListener.share(v);
                }
                
                @Override
                public void qrCode() {
                    // QR and manage both receive the entity built from settings above, not one
                    // fetched again.
                    QuickMarkActivity.startActivity(context, circleEntity);
                }
                
                @Override
                public void manager() {
                    CreateGroupActivity.startCreateCircleActivity(context, true, circleEntity);
                    
                }
                
                @Override
                public void exit() {
                    // The confirm dialog is built here with a message that inserts the circle
                    // title stored under "title_name" into the localized template.
                    mBuilder = null;
                    AlertDialog exitCircleDialog =  (AlertDialog) onCreateDialog(DIALOG_EXIT_CIRCLE);
                    String message = String.format(MingxinpianApp.getLocalization().getLanguage("exit_circle_message"), Settings.System.getString(getContentResolver(), "title_name"));
                    exitCircleDialog.setMessage(message);
                    exitCircleDialog.show();
                }
                
                @Override
                public void delete() {
                    // Same flow as exit, but with the dissolve id, so confirming runs
                    // destroyCircle.
                    mBuilder = null;
                    AlertDialog dialog = (AlertDialog) onCreateDialog(DIALOG_DESTROY_CIRCLE);
                    String message = String.format(MingxinpianApp.getLocalization().getLanguage("dstroy_circle_message"), Settings.System.getString(getContentResolver(), "title_name"));
                    dialog.setMessage(message);
                    dialog.show();
                }
            }, circleEntity);
            selectPicPop.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            v.setEnabled(true);
        }
    };
    /**
     * Joins the circle whose id is stored under "circle_id" (0 if none) using the identity chosen
     * in the picker. A reply with msg "success" toasts, reloads the page and sets the result. Any
     * other msg is shown as a toast unchanged.
     */
    private void joniCircle(String identittyId){
        AjaxParams params = new AjaxParams();
        params.put("id", String.valueOf(Settings.System.getInt(getContentResolver(),"circle_id",0)));
        params.put("identity_id", identittyId);
        BaseHttpExcutor excutor = new BaseHttpExcutor(new BaseTask() {

            @Override
            public void onSuccess(String value, ProgressDialog dialog) throws BaseException {
                super.onSuccess(value, dialog);
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    // A reply that is not JSON or lacks "msg" throws here and is rethrown as
                    // BaseException after the stack trace prints.
                    String result = jsonObject.getString("msg");
                    if ("success".equals(result)) {
                        WidgetUtil.ToastMessage(context, "加入成功");
                        getWebView().reload();
                        Intent intent = new Intent();
                        intent.putExtra("check_in", true);
                        intent.putExtra("circle_id",Settings.System.getInt(getContentResolver(),"circle_id",0));
                        // setResult only records the result; the caller receives check_in true and
                        // the circle id when this screen finishes.
                        setResult(RESULT_OK,intent);
                    } else {
                        WidgetUtil.ToastMessage(context, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(e);
                }
            }
        }, MingxinpianApp.getLocalization().getLanguage("processing"), null, true);
        excutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CHECKIN_CIRCLE),params);
    }
    /**
     * 成员退出圈子 操作
     */
    private void otherMemberExit() {
        // Sends only the circle id from settings; the reply is handled the same way as a join.
        AjaxParams params = new AjaxParams();
        params.put("id",String.valueOf(Settings.System.getInt(getContentResolver(),"circle_id",0)));
        BaseHttpExcutor excutor = new BaseHttpExcutor(new BaseTask() {

            @Override
            public void onSuccess(String value, ProgressDialog dialog) throws BaseException {
                super.onSuccess(value, dialog);
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    String result = jsonObject.getString("msg");
                    if ("success".equals(result)) {
                        int circleId = Settings.System.getInt(getContentResolver(),"circle_id",0);
                        WidgetUtil.ToastMessage(context, "退出成功");
                        // After a successful exit, the locally stored CircleEntity rows with this
                        // id are deleted before the page reloads.
                        MingxinpianApp.dbUtils.delete(CircleEntity.class, WhereBuilder.b("id", "=", circleId));
                        getWebView().reload();
                        Intent intent = new Intent();
                        intent.putExtra("check_in", true);
                        intent.putExtra("circle_id",Settings.System.getInt(getContentResolver(),"circle_id",0));
                        setResult(RESULT_OK,intent);
                    } else {
                        WidgetUtil.ToastMessage(context, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(e);
                }
            }
        }, MingxinpianApp.getLocalization().getLanguage("processing"), null, true);
        excutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CHECKOUT_CIRCLE),params);
    } 
    /**
     * Runs when the dissolve dialog is confirmed. It posts the stored circle id and, on msg
     * "success", toasts, deletes the local CircleEntity rows with that id, reloads and sets the
     * same result as exit.
     */
    private void destroyCircle(){
        AjaxParams params = new AjaxParams();
        params.put("id",String.valueOf(Settings.System.getInt(getContentResolver(),"circle_id",0)));
        BaseHttpExcutor httpExcutor = new BaseHttpExcutor(new BaseTask() {
            
            @Override
            public void onSuccess(String value, ProgressDialog dialog) throws BaseException {
                super.onSuccess(value, dialog);
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    String result = jsonObject.getString("msg");
                    if ("success".equals(result)) {
                        WidgetUtil.ToastMessage(context, "解散成功");
                        // The circle id is read from settings again at the time of each use, here
                        // and in the result extra below.
                        MingxinpianApp.dbUtils.delete(CircleEntity.class, WhereBuilder.b("id", "=", Settings.System.getInt(getContentResolver(),"circle_id",0)));
                        getWebView().reload();
                        Intent intent = new Intent();
                        intent.putExtra("check_in", true);
                        intent.putExtra("circle_id",Settings.System.getInt(getContentResolver(),"circle_id",0));
                        setResult(RESULT_OK,intent);
                    } else {
                        WidgetUtil.ToastMessage(context, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(e);
                }
            }
        }, MingxinpianApp.getLocalization().getLanguage("processing"), null, true);
        httpExcutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CHECKOUT_CIRCLE),params);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 18 with RESULT_OK is taken as the identity pick: its "identity_id" extra
        // starts the join. Any other code, or a cancelled pick, gets only the superclass handling.
        if(requestCode == 18){
            if(resultCode == RESULT_OK){
                String identittyId = data.getStringExtra("identity_id");
                joniCircle(identittyId);
            }
        }
    }
}
