/*
 * Runs the second step of a phone-number flow that serves both registration and password recovery.
 * startActivity stores the phone number and a register flag in static fields, and the screen then
 * reads them. The resend button calls getCode, which asks the server to text a code to that
 * number. The login button calls forgetPasd, which generates a six-digit temporary password and
 * sends it with the code. In register mode this is a registration request; otherwise it is a
 * password reset, followed on "success" by a login. Each successful path saves the token, user id,
 * password and phone in PreferencesUtil, then opens ForgetThreeActivity.
 */
package com.renrato.android.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.ResourceUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.http.NetStatus;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * @Description:找回密码第二步
 */
public class ForgetTwoActivity extends BaseActivity {

    /**
     * phoneNumber and isRegister are static and are not put in the Intent, so they hold whatever
     * the latest startActivity call set. ensureUi, getCode and every request callback read them.
     */
    private static String phoneNumber = null;
    private static boolean isRegister = false;
    private Button getMobileCodeTv;
    private EditText codeEdit;
    private Button mBtnLogin;

    /**
     * Sets both static fields before starting the activity, so ensureUi already sees the phone
     * number when it builds the tip text.
     */
    public static void startActivity(Context contextIn, String phone, boolean isRegisterStatus) {
        Intent intent = new Intent(contextIn, ForgetTwoActivity.class);
        phoneNumber = phone;
        isRegister = isRegisterStatus;
        contextIn.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void ensureUi() throws BaseException {
        super.ensureUi();
        setLeftActionVisible(false);
        setRightActionVisible(false);
        // INVISIBLE hides the included view but keeps its layout space, unlike GONE.
        findViewById(R.id.include).setVisibility(View.INVISIBLE);
        mBtnLogin = (Button) findViewById(R.id.login_btn);
        mBtnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                forgetPasd();

            }
        });
        findViewById(R.id.title_back_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               finish();

            }
        });
        codeEdit = (EditText) findViewById(R.id.phone_edit);
        TextView firstTipStr = (TextView) findViewById(R.id.forget_psd_frist_str);
        getMobileCodeTv = (Button) findViewById(R.id.phone_left_defualt);
        // The phone number fills the first format specifier of register_two_str.
        firstTipStr.setText(String.format(ResourceUtil.getString(R.string.register_two_str), phoneNumber));
        getMobileCodeTv.setText(ResourceUtil.getString(R.string.agin_get_code_bt));
        // Tapping the resend button runs getCode, which requests a new SMS code.
        getMobileCodeTv.setOnClickListener(onNextClickListener);


    }

    @Override
    protected int getLayout() {
        return R.layout.activity_forget_psd_two;
    }

    @Override
    protected String getActivityTitle() {
        return null;
    }

    private View.OnClickListener onNextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getCode();


        }
    };


    /**
     * 获取验证码
     */
    private void getCode() {
        // The checks run in order: network, then non-empty phone, then exactly 11 characters. For
        // example, a 10-digit number shows please_enter_vali_phone and sends nothing.
        if (!NetStatus.hasNet(context)) {
            WidgetUtil.ToastMessage(context, localization.getLanguage("not_net_conction"));
        } else if (TextUtils.isEmpty(phoneNumber)) {

            WidgetUtil.ToastMessage(context, localization.getLanguage("please_enter_phone"));
        } else if (phoneNumber.length() != 11) {

            WidgetUtil.ToastMessage(context, localization.getLanguage("please_enter_vali_phone"));

        } else {

            // Disabled to block repeat requests. It is enabled again on failure, on either msg
            // outcome, and on a parse error.
            getMobileCodeTv.setEnabled(false);
            AjaxParams params = new AjaxParams();
            params.put("mobile", phoneNumber);
            // Sends type "2" when isRegister is true and "4" otherwise.
            params.put("type", isRegister ? String.valueOf(2) : String.valueOf(4));
            BaseHttpExcutor mHttpExecutor = new BaseHttpExcutor(new BaseTask() {

                @Override
                public void onFailure(String strMsg, ProgressDialog dialog) {
                    super.onFailure(strMsg, dialog);
                    getMobileCodeTv.setEnabled(true);
                }

                @Override
                public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
                    super.onSuccess(result, dialog);
                    try {
                        JSONObject obj = new JSONObject(result);
                        // getString throws if msg is absent. The catch below re-enables the button
                        // and rethrows the error as a BaseException.
                        String mag = obj.getString("msg");
                        if ("success".equals(mag)) {
                            WidgetUtil.ToastMessage(context,
                                    String.format(localization.getLanguage("vali_code_has_send_mobile"), phoneNumber));
                        } else {
                            // Any msg other than "success" is shown to the user as the server sent
                            // it.
                            WidgetUtil.ToastMessage(context, mag);
                        }
                        getMobileCodeTv.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        getMobileCodeTv.setEnabled(true);
                        throw new BaseException(e);
                    }
                }

            }, localization.getLanguage("waiting"), null, true);

            mHttpExecutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.SENDCODE_SMS), params);

        }
    }

    /**
     * Reads the trimmed code. If it is empty, a toast is shown and no request is made. Otherwise
     * the keyboard is hidden and one temporary password serves the whole chain of requests.
     */
    private void forgetPasd() {
        // 注册与找回密码都使用随机生成的临时密码，成功后跳转到下一步
        //注册还是找回密码
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            WidgetUtil.ToastMessage(context, localization.getLanguage("valicode_is_empty"));
            return;
        }
        CommonUtils.hideInputMethod(context, codeEdit);
        // Final so the anonymous callbacks can read it. The password saved to preferences is
        // therefore the same one that was sent.
        final String tempPassword = newTemporaryPassword();
        if (isRegister) {
            AjaxParams params = new AjaxParams();
            params.put("password", tempPassword);
            params.put("full_name", "?");
            params.put("mobile", phoneNumber);
            params.put("resource", "android");
            if (!TextUtils.isEmpty(code)) {
                params.put("verifyCode", code);
            }
            BaseHttpExcutor mHttpExecutor = new BaseHttpExcutor(new BaseTask() {

                @Override
                public void onFailure(String strMsg, ProgressDialog dialog) {
                    super.onFailure(strMsg, dialog);
                }

                @Override
                public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
                    super.onSuccess(result, dialog);
                    try {
                        JSONObject object = new JSONObject(result);
                        // The registration response must contain auth_token and an integer userId.
                        // The saves run in order, so a missing userId leaves the token stored but
                        // skips the later saves and the navigation.
                        String authToken = object.getString("auth_token");
                        PreferencesUtil.setAuthToken(authToken);
                        PreferencesUtil.setMyId(object.getInt("userId"));
                        PreferencesUtil.setPassword(tempPassword);
                        PreferencesUtil.setAccountInfo( phoneNumber);
                        // Moves to the third step with the register flag, then clears the code
                        // field so a return to this screen starts empty.
                        ForgetThreeActivity.startActivity(context,isRegister);
                        codeEdit.setText("");

                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new BaseException(e);
                    }
                }

            }, localization.getLanguage("waiting"), null, true);
            mHttpExecutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.REGISTER), params);
        } else {
            AjaxParams params = new AjaxParams();
            params.put("password", tempPassword);
            // The reset request sends only the new password and the code, under the key
            // verify_code. Registration uses the key verifyCode instead.
            params.put("verify_code", code);
            BaseHttpExcutor mHttpExecutor = new BaseHttpExcutor(new BaseTask() {

                @Override
                public void onFailure(String strMsg, ProgressDialog dialog) {
                    super.onFailure(strMsg, dialog);
                    // Dismisses the progress dialog passed in, if it is still showing.
                    if(dialog != null && dialog.isShowing()){
						dialog.dismiss();
					}
                }

                @Override
                public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
                    super.onSuccess(result, dialog);
                    try {
                        JSONObject obj = new JSONObject(result);
                        String mag = obj.getString("msg");
                        // After a successful reset, a login request is built with the phone number
                        // and the same temporary password. The reset's dialog is passed into the
                        // login executor.
                        if ("success".equals(mag)) {

                            // 重置成功后用临时密码登录
                            AjaxParams params = new AjaxParams();
                            params.put("username", phoneNumber);
                            params.put("password", tempPassword);
                            BaseHttpExcutor mHttpExecutor = new BaseHttpExcutor(new BaseTask() {

                                @Override
                                public void onFailure(String strMsg, ProgressDialog dialog) {
                                    super.onFailure(strMsg, dialog);
                                }

                                @Override
                                public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
                                    super.onSuccess(result, dialog);
                                    try {
                                        JSONObject object = new JSONObject(result);
                                        String auth_token = object.getString("auth_token");
                                        PreferencesUtil.setAuthToken(auth_token);
                                        // The login response gives the user id under the key id,
                                        // while registration used userId.
                                        PreferencesUtil.setMyId(object.getInt("id"));
                                        PreferencesUtil.setPassword(tempPassword);
                                        PreferencesUtil.setAccountInfo( phoneNumber);
                                        ForgetThreeActivity.startActivity(context,isRegister);
                                        codeEdit.setText("");

                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        throw new BaseException(e);
                                    }
                                }

                            }, localization.getLanguage("processing"), dialog, true);
                            mHttpExecutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.LOGIN_PATH), params);


                        } else {
                            // When msg is not "success", the dialog is dismissed here and the
                            // server's message is shown.
                            if(dialog != null && dialog.isShowing()){
         						dialog.dismiss();
         					}
                            WidgetUtil.ToastMessage(context, mag);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure also dismisses the dialog before the error is rethrown.
                        if(dialog != null && dialog.isShowing()){
     						dialog.dismiss();
     					}
                        throw new BaseException(e);
                    }
                }

            }, localization.getLanguage("waiting"), null, false);
            mHttpExecutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.RESET_PASSWORD), params);
        }

    }

    /**
     * Appends six digits, each from SecureRandom.nextInt(10), which gives 0 to 9. The result is
     * always six characters, and leading zeros are kept because it is a string. For example, draws
     * 0, 4, 7, 1, 9, 3 give "047193".
     */
    private static String newTemporaryPassword() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
