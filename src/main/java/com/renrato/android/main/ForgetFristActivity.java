/*
 * First step of a phone-number flow that serves both registration and password reset. The entered
 * number is checked locally, then posted to ACCOUNT_EXIST. The reply's isExist flag sets the
 * static isRegister: an existing account means reset, an unknown one means register. getCode then
 * asks SENDCODE_SMS for a code, with type 2 for register or 4 for reset, and on "success" opens
 * ForgetTwoActivity with the number and the flag. Both the button and the keyboard action start
 * this path.
 */
package com.renrato.android.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.util.ResourceUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.http.NetStatus;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class ForgetFristActivity extends BaseActivity {
	private Button mBtnLogin;
	private EditText mEditUser;
	/**
	 * Static, so startActivity can set it before any instance exists; the server replies later
	 * rewrite it, and every instance shares the one value.
	 */
	private static	boolean isRegister;
	/**
	 * The flag is stored in the static field, not in the Intent, so the new activity reads
	 * whatever value the field holds when it is created.
	 */
	public static void startActivity(Context context,boolean isRegister_){
		Intent intent = new Intent(context,ForgetFristActivity.class);
		isRegister = isRegister_;
		context.startActivity(intent);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate, because mEditUser is only assigned in ensureUi, which runs
		// inside it.
		mEditUser.setOnEditorActionListener(onLoginActionListener);
	}

	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		// Hides the base title-bar actions; this screen uses its own back area,
		// R.id.title_back_layout, which only finishes.
		setLeftActionVisible(false);
		setRightActionVisible(false);
		// INVISIBLE rather than GONE, so the included view still takes up its space in the layout.
		findViewById(R.id.include).setVisibility(View.INVISIBLE);
		mBtnLogin = (Button) findViewById(R.id.login_btn);
		mBtnLogin.setOnClickListener(onNextClickListener);
		mEditUser = (EditText) findViewById(R.id.phone_edit);
		TextView firstTipStr = (TextView) findViewById(R.id.forget_psd_frist_str);
		findViewById(R.id.title_back_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The tip shows the flag as passed to startActivity; it is not refreshed when a server
		// reply later flips isRegister.
		if(isRegister){
			firstTipStr.setText(ResourceUtil.getString(R.string.register_frist_str));
		}else{
			firstTipStr.setText(ResourceUtil.getString(R.string.forget_psd_frist_str));
		}
		
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_forget_psd_frist;
	}

	@Override
	protected String getActivityTitle() {
		// The base ensureUi sets this as the title text, which leaves the title empty.
		return null;
	}

	private OnClickListener onNextClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendMobileCode();
		}
	};

	private TextView.OnEditorActionListener onLoginActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// An editor action or the Enter key's down event starts the send. Returning true
			// consumes the event.
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
				sendMobileCode();
			}
			return true;
		}
	};

	private void sendMobileCode() {
		// Checks run in order (network, empty input, length); each failure shows a localized toast
		// and returns before the button is disabled.
		if (!NetStatus.hasNet(context)) {
			WidgetUtil.ToastMessage(context,
					localization.getLanguage("not_net_conction"));
			return;
		}

		final String phoneString = mEditUser.getText().toString().trim();
		if (TextUtils.isEmpty(phoneString)) {
			WidgetUtil.ToastMessage(context,
					localization.getLanguage("please_enter_phone"));
			return;
		}
		// Only a minimum length is checked: a 10-character entry is rejected, while any entry of
		// 11 or more characters passes, whether it is digits or not.
		if (phoneString.length() < 11) {
			WidgetUtil.ToastMessage(context,
					localization.getLanguage("please_enter_vali_phone"));
			return;
		}
		// Disabled before the request so repeated taps cannot send it again while it runs; both
		// callbacks enable it again.
		mBtnLogin.setEnabled(false);
			AjaxParams params = new AjaxParams();
			params.put("username", phoneString);
			new BaseHttpExcutor(new BaseTask() {
				@Override
				public void onFailure(String strMsg, ProgressDialog dialog) {
					super.onFailure(strMsg, dialog);
					mBtnLogin.setEnabled(true);
				}
				@Override
				public void onSuccess(String result, ProgressDialog dialog)
						throws BaseException {
					super.onSuccess(result, dialog);
					mBtnLogin.setEnabled(true);
					try {
						JSONObject jsonObject = new JSONObject(result);
						// When isExist is absent, nothing more happens: no code is requested and
						// no message is shown.
						if(jsonObject.has("isExist")){
							boolean isExist = jsonObject.getBoolean("isExist");
							// The nested branches amount to isRegister = !isExist. For example,
							// isExist true gives false (reset, type 4), and isExist false gives
							// true (register, type 2).
							if(isExist){
								if(isRegister){
									isRegister = false;
								}
							}else{
								if(!isRegister){
									isRegister = true;
								}
							}
							getCode(phoneString);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Parse errors are printed, then rethrown wrapped in BaseException.
						throw new BaseException(e);
					}	
				}
			}, localization.getLanguage("waiting"), null, true).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.ACCOUNT_EXIST),
					params);
		
	}

	private void getCode(final String phoneString){
		AjaxParams params = new AjaxParams();
		params.put("mobile", phoneString);
		// The type is derived from the flag at call time: 2 when registering, 4 when resetting.
		params.put("type", String.valueOf(isRegister ? 2:4));
		new BaseHttpExcutor(new BaseTask() {
			@Override
			public void onFailure(String strMsg, ProgressDialog dialog) {
				super.onFailure(strMsg, dialog);
				mBtnLogin.setEnabled(true);
			}
			@Override
			public void onSuccess(String result, ProgressDialog dialog)
					throws BaseException {
				super.onSuccess(result, dialog);
				mBtnLogin.setEnabled(true);
				try {
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.has("error_code")){
					int errorcode = jsonObject.getInt("error_code");
					if(errorcode==10006||errorcode==10005){// request the code again as an existing account
						// Switches to reset mode and repeats the request, now with type 4; the
						// button was already enabled again above.
						isRegister = false;
						getCode(phoneString);
						return;
					}
					}
					// getString throws when msg is missing, so such a reply lands in the catch
					// below.
					String msg = jsonObject.getString("msg");
					
					if("success".equals(msg)){
						WidgetUtil.ToastMessage(context,
								localization.getLanguage("vali_code_has_send"));
						// Passes the flag as it stands after any server correction, so the next
						// screen knows which flow it is in.
						ForgetTwoActivity.startActivity(context, phoneString,isRegister);
					}else{
						WidgetUtil.ToastMessage(context, msg);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}	
			}
		}, localization.getLanguage("waiting"), null, true).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.SENDCODE_SMS),
				params);
	
}

}
