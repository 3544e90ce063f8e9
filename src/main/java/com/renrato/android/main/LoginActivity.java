/*
 * Signs a user in with an account and password, then loads the user's identities and circles
 * before opening MainActivity. doLogin checks the network and the inputs, then posts the
 * credentials. Its success callback stores the token, id, password and account, then calls
 * getUserIdentity. That method chains a GET for identities and a POST for circles, passing one
 * progress dialog through all three requests. onCreate may also show a relogin notice through
 * accountChange and run a one-time version check, with isStop deciding which activity hosts the
 * update dialog.
 */
package com.renrato.android.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.action.LaunchWebSiteAction;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.ResourceConfig;
import com.renrato.android.config.ResourceConfigManager;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.bean.AllCircleResult;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.util.ActivityUtil;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.BluetoothSignUtils;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.NetworkStateUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.http.NetStatus;
import com.renrato.type.IdentityInfo;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public  class LoginActivity extends BaseActivity {
    private Button mBtnLogin;
    private TextView mBtnSingup;
    private EditText mEditUser;
    private EditText mEditPassword;
    private TextView mForgetPassTextView;
    private Button serverPathSwitch;
    /**
     * Intent extra keys read in onCreate: when the relogin flag is true, the other-login flag
     * picks which message accountChange shows.
     */
    public static String IS_RELOGIN = "is_relogin";
    public static String IS_OTHER_LOGIN = "is_other_login";
    private View.OnClickListener mLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doLogin();
        }
    };

    private View.OnClickListener mSignupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The register link and the forgot-password link open the same activity and differ
            // only in this boolean.
            ForgetFristActivity.startActivity(context, true);
        }
    };

    private View.OnClickListener onServerPathListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips between the debug and release server configs, saves the choice through
            // PreferencesUtil and relabels the button to the new mode. It is reachable only in
            // non-release builds, because ensureUi attaches it only there.
            ResourceConfigManager resourceConfigManager = ApplicationUtil.getResourceConfigManager();
            ResourceConfig resourceConfig = resourceConfigManager.getCurrentResourceConfig();
            if (resourceConfig.isDebuggable()) {
                PreferencesUtil.setDebugPath(false);
                resourceConfigManager.switchReleaseMode();
                serverPathSwitch.setText(localization.getLanguage("release_server_path"));
            } else {
                PreferencesUtil.setDebugPath(true);
                resourceConfigManager.switchDebugMode();
                serverPathSwitch.setText(localization.getLanguage("debug_server_path"));
            }
        }
    };
    /**
     * 忘记密码点击监听
     */
    private View.OnClickListener onForgetPassClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ForgetFristActivity.startActivity(context, false);
        }
    };

    /**
     * 点击帮助与反馈
     */
    private View.OnClickListener onHelpAndFeedBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new LaunchWebSiteAction(LoginActivity.this, "http://www.help-site.example/mobile/chz.html").launch();
        }
    };

    /**
     * 软键盘登录点击处理
     */
    private TextView.OnEditorActionListener onLoginActionListener = new TextView.OnEditorActionListener() {

        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            // An IME action button gives a null event, which logs in at once. A hardware Enter key
            // sends both down and up, and only the down triggers a login, so one key press starts
            // one request.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                doLogin();
            }
            // Returning true for every action consumes it, so the default editor handling never
            // runs.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mEditUser is assigned only in ensureUi, so this line needs super.onCreate to have built
        // the views first.
        mEditUser.requestFocus();
        mForgetPassTextView.setOnClickListener(onForgetPassClickListener);

        mEditPassword.setOnEditorActionListener(onLoginActionListener);

        Intent intent = getIntent();
        // Only when the relogin extra is true does a dialog explain why the user was logged out;
        // its second extra chooses between the other-login and cancel messages.
        if (intent.getBooleanExtra(IS_RELOGIN, false)) {
            accountChange(intent.getBooleanExtra(IS_OTHER_LOGIN, false));
        }


        //检查更新
        SharedPreferences preferences = getSharedPreferences("checkUpload", MODE_PRIVATE);
        // The "isCheck" flag is set to true only when an update dialog is shown. Once a newer
        // version has been offered, later launches skip the check until the flag is cleared.
        boolean isCheckUpload = preferences.getBoolean("isCheck", false);
        if (!isCheckUpload) {
            checkNewVersion();
        }

    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back exits every activity tracked by ActivityUtil instead of returning to an earlier
        // screen. Acting on ACTION_DOWN and returning true keeps the matching up event from
        // triggering the default back handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                ActivityUtil.exitAllActivity();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void ensureUi() throws BaseException {
        super.ensureUi();
        setLeftActionVisible(false);
        setRightActionVisible(false);
        findViewById(R.id.include).setVisibility(View.INVISIBLE);
        mBtnLogin = (Button) findViewById(R.id.login_btn);
        mBtnLogin.setOnClickListener(mLoginClickListener);
        mBtnLogin.requestFocus();
        mBtnSingup = (TextView) findViewById(R.id.register_bt);
        mBtnSingup.setOnClickListener(mSignupClickListener);
        mEditUser = (EditText) findViewById(R.id.account_edit);
        mEditPassword = (EditText) findViewById(R.id.password_edit);
        mForgetPassTextView = (TextView) findViewById(R.id.forget_pass_bt);
        serverPathSwitch = (Button) findViewById(R.id.server_path_switch);
        // The server switch is shown and wired only when the build is not a release. Its label
        // starts from the current config so it matches what onServerPathListener will toggle.
        if(!ApplicationUtil.ISRELASE){
            serverPathSwitch.setVisibility(View.VISIBLE);
            serverPathSwitch.setOnClickListener(onServerPathListener);
            ResourceConfigManager resourceConfigManager = ApplicationUtil.getResourceConfigManager();
            ResourceConfig resourceConfig = resourceConfigManager.getCurrentResourceConfig();
            if(resourceConfig.isDebuggable()){
               serverPathSwitch.setText(localization.getLanguage("debug_server_path"));
            }else{
                serverPathSwitch.setText(localization.getLanguage("release_server_path"));
            }
        }

        // Prefills the account name that doLogin saved after the last successful login.
        mEditUser.setText(PreferencesUtil.getAccountInfo());
    }

    /**
     * 获取布局文件ID
     */
    @Override
    protected int getLayout() {
        return R.layout.activity_login;
    }

    /**
     * 获取Activity的标题
     */
    @Override
    protected String getActivityTitle() {
        return null;
    }

    /**
     * Runs only after a successful login, so the auth token is already stored. The dialog from the
     * login callback is passed on, so both follow-up requests share one progress indicator.
     */
    private void getUserIdentity(final ProgressDialog dialog) {
        BaseTask baseTask = new BaseTask() {
            @Override
            public void onFailure(String strMsg, ProgressDialog dialog) {
                super.onFailure(strMsg, dialog);
            }

            @Override
            public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
                super.onSuccess(result, dialog);
                ObjectMapper objectMapper = ParserUtil.getParserMapper();
                try {
                    // Jackson maps the response array onto IdentityInfo. The provider is cleared
                    // before the identities are added, so a previous account's identities are not
                    // merged with the new user's. A parse failure is rethrown as BaseException,
                    // and the circle request is then never sent.
                    IdentityInfo[] infos = objectMapper.readValue(result, IdentityInfo[].class);
                    MingxinpianApp.getUserIdentityProvider().clearMyIdentity();
                    MingxinpianApp.getUserIdentityProvider().addIdentities(infos);

                    BaseTask tempTask = new BaseTask() {
                        @Override
                        public void onFailure(String strMsg, ProgressDialog dialog) {
                            super.onFailure(strMsg, dialog);
                        }

                        @Override
                        public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
                            super.onSuccess(result, dialog);
                            ObjectMapper objectMapper = ParserUtil.getParserMapper();
                            try {
                                AllCircleResult allCircleResult = objectMapper.readValue(result, AllCircleResult.class);
                                if (allCircleResult != null) {
                                    // Dropping the CircleEntity table before saveAll replaces the
                                    // stored circles wholesale rather than merging them with old
                                    // rows.
                                    MingxinpianApp.dbUtils.dropTable(CircleEntity.class);
                                    MingxinpianApp.dbUtils.saveAll(allCircleResult.getData());

                                    WidgetUtil.ToastMessage(LoginActivity.this, localization.getLanguage("logined_ok"));
                                    // The Bluetooth service connects only when all three checks
                                    // pass: the device supports it, the adapter is on, and the
                                    // user's own preference allows it.
                                    if (BluetoothSignUtils.getInstance().isCanUseBluetooth()
                                            && BluetoothSignUtils.getInstance().isBluetoothEnabled() && PreferencesUtil.getBlueToothOnOff()) {
                                        BluetoothSignUtils.getInstance().connectToService(context);
                                    }
                                    MingxinpianApp.getNotificationManager().startNotificationService();
                                    // MainActivity opens only when the circle response parses to a
                                    // non-null result. Any other outcome leaves the user on this
                                    // screen.
                                    startActivity(new Intent(context, MainActivity.class));
                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new BaseException(e);
                            }
                        }
                    };
                    new BaseHttpExcutor(tempTask, localization.getLanguage("processing"), dialog, true).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.MY_CIRCLE_INFOS), new AjaxParams());

                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(e);
                }

            }
        };
        BaseHttpExcutor excutor = new BaseHttpExcutor(baseTask, localization.getLanguage("processing"), dialog, false);
        excutor.exutorForGet(context, UrlConfig.getUrlPath(UrlConfig.MY_IDENTITY_INFOS), new AjaxParams());
    }

    private void doLogin() {
        // Checks run in order: network, then account, then password. Each failure shows a toast
        // and returns before any request is made.
        if(!NetStatus.hasNet(context)) {
            WidgetUtil.ToastMessage(context,localization.getLanguage("not_net_conction"));
            return;
        }
        // Both values are trimmed, so input of only spaces counts as empty. The trimmed password
        // is also the one stored on success.
        final String username = mEditUser.getText().toString().trim();
        final String password = mEditPassword.getText().toString().trim();
        if(TextUtils.isEmpty(username)){
            WidgetUtil.ToastMessage(this, localization.getLanguage("invalid_login_account"));
            return;
        }
        if(TextUtils.isEmpty(password)){
            WidgetUtil.ToastMessage(this, localization.getLanguage("invalid_login_password"));
            return;
        }
        CommonUtils.hideInputMethod(context, mEditUser);
        AjaxParams params = new AjaxParams();
        params.put("username", username);
        params.put("password", password);
        BaseTask baseTask = new BaseTask() {
            @Override
            public void onFailure(String strMsg, ProgressDialog dialog) {
                super.onFailure(strMsg, dialog);
            }

            @Override
            public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
                super.onSuccess(result, dialog);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString and getInt throw if "auth_token" or "id" is missing. That lands in
                    // the catch, so nothing after the failing line is stored and getUserIdentity
                    // is not reached.
                    PreferencesUtil.setAuthToken(jsonObject.getString("auth_token"));
                    PreferencesUtil.setMyId(jsonObject.getInt("id"));
                    PreferencesUtil.setPassword(password);
                    PreferencesUtil.setAccountInfo(username);
                    getUserIdentity(dialog);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(e);
                }
            }
        };
        // No dialog is passed here. Whatever dialog the executor hands to onSuccess is the one
        // getUserIdentity reuses.
        BaseHttpExcutor excutor = new BaseHttpExcutor(baseTask, localization.getLanguage("processing"), null, false);
        excutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.LOGIN_PATH), params);
    }
    private android.app.AlertDialog.Builder builder;
    private AlertDialog dialog;

    public void accountChange(boolean isOtherLogin) {
        // A new dialog is built only when none exists or the last one was dismissed. A repeated
        // call while a notice is on screen does nothing, so the notices never stack.
        if (dialog == null || !dialog.isShowing()) {
            builder = new android.app.AlertDialog.Builder(context);
            builder.setTitle(localization.getLanguage("quit_logout_title"));
            if (isOtherLogin) {
                builder.setMessage(localization.getLanguage("quit_logout_message"));
            } else {
                builder.setMessage(localization.getLanguage("cancel_logout_message"));
            }
            builder.setCancelable(true);
            builder.setPositiveButton(localization.getLanguage("onkown"), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog,
                                    int whichButton) {
                    dialog.dismiss();
                    // Clearing builder after dismissal lets the next accountChange create a fresh
                    // one.
                    builder.setOnKeyListener(null);
                    builder = null;
                }
            });
            dialog = builder.create();
            dialog.show();
        }

    }
    /**
     * Set in onStart and onStop. checkNewVersion reads it to decide whether this activity can
     * still host the update dialog.
     */
    private boolean isStop;
    @Override
    protected void onStart() {
        super.onStart();
        isStop = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
    }

    private void checkNewVersion() {
        if(NetStatus.hasNet(this)) {
            AjaxParams ajaxParams = new AjaxParams();
            // The server is asked about the latest release for this client id. Without a network
            // the check is skipped and the flag stays false, so the next launch tries again.
            ajaxParams.put("client","mxp_android");
            BaseHttpExcutor baseHttpExcutor = new BaseHttpExcutor(new BaseTask() {
                @Override
                public void onFailure(String strMsg, ProgressDialog dialog) {
                    super.onFailure(strMsg, dialog);
                }

                @Override
                public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
                    super.onSuccess(result, dialog);
                    try {
                        if(context != null) {
                            JSONObject jsonObject = new JSONObject(result);
                            // An update is offered when the installed version is lower than
                            // "patch_level". For example, installed 12 and patch_level 13 shows
                            // the dialog, while 13 and 13 shows nothing.
                            int versioncode = jsonObject.getInt("patch_level");
                            final  String link = jsonObject.getString("link");
                            if (ApplicationUtil.getVersion() < versioncode) {
                                AlertDialog.Builder builder = null;
                                // While this activity is stopped, the dialog is attached to the
                                // last activity in ActivityUtil's stack, since a stopped screen is
                                // not visible.
                                if(!isStop) {
                                    builder = new AlertDialog.Builder(context);
                                }else{
                                    //如果页面已经在后台的情况
                                    builder = new AlertDialog.Builder(ActivityUtil.getLastActivity());
                                }
                                builder.setTitle(localization.getLanguage("update_tip"));
                                builder.setMessage(jsonObject.getString("desc"));
                                boolean isForceUpdate = jsonObject.getBoolean("force_update");
                                // A forced update removes the cancel button only when Wi-Fi is
                                // active. On mobile data the user can still postpone it even when
                                // "force_update" is true.
                                if (isForceUpdate && NetworkStateUtil.isWiFiActive(context)) {
                                    builder.setCancelable(false);
                                } else {
                                    builder.setNegativeButton(localization.getLanguage("cancel_upgrade"), null);
                                    builder.setCancelable(true);
                                }
                                builder.setPositiveButton(localization.getLanguage("update_now"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //打开浏览器下载
                                        new LaunchWebSiteAction(context, link).launch();
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                // These calls override the builder's cancelable setting. Back and
                                // outside touches never close the dialog, so the cancel button,
                                // when present, is the only way to dismiss it without updating.
                                alertDialog.setCancelable(false);
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        // The flag is written when the dialog actually appears,
                                        // not when the response arrives. A response that needs no
                                        // update therefore leaves the check active for later
                                        // launches.
                                        SharedPreferences preferences = context.getSharedPreferences("checkUpload", MODE_PRIVATE);
                                        preferences.edit().putBoolean("isCheck", true).commit();
                                    }
                                });
                                alertDialog.show();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        throw new BaseException(e);
                    }

                }
            });
            // The response is handled in onSuccess, and any JSON error there is rethrown as
            // BaseException.
            baseHttpExcutor.exutorForGet(context, UrlConfig.getUrlPath(UrlConfig.VERSION_LATEST),ajaxParams);
            }
    }

}
