/*
 * Last step of the same flow: the user types a new password twice, and after local checks it is
 * posted to CHANGE_PASSWORD together with the stored old password. On "success" the new password
 * is saved. In register mode the next screen is FristAddIdentityActivity. Otherwise
 * getUserIdentity chains two more requests, loading identities from MY_IDENTITY_INFOS and then
 * circles from MY_CIRCLE_INFOS. Both share one progress dialog, and the chain ends by opening
 * MainActivity. The static isRegister, set by startActivity, chooses the branch.
 */
package com.renrato.android.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.bean.AllCircleResult;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.util.ActivityUtil;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.http.NetStatus;
import com.renrato.type.IdentityInfo;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class ForgetThreeActivity extends BaseActivity {

	private Button mBtnLogin;
	private EditText passwordEdit;
	private EditText resetPasswordEdit;
	/**
	 * As in the first step, set by startActivity rather than carried in the Intent.
	 */
	private static boolean isRegister;

	public static void startActivity(Context context, boolean isRegister_) {
		Intent intent = new Intent(context, ForgetThreeActivity.class);
		isRegister = isRegister_;
		context.startActivity(intent);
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
		findViewById(R.id.include).setVisibility(View.INVISIBLE);
		mBtnLogin = (Button) findViewById(R.id.login_btn);
		mBtnLogin.setOnClickListener(onLoginClickListener);
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		resetPasswordEdit = (EditText) findViewById(R.id.reset_password_edit);
		findViewById(R.id.title_back_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

	}

	@Override
	protected int getLayout() {
		return R.layout.activity_forget_psd_three;
	}

	@Override
	protected String getActivityTitle() {
		return null;
	}

	private OnClickListener onLoginClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			changePassword();
		}

	};

	private void changePassword() {
		// Runs before any check, so the keyboard also closes when validation fails.
		CommonUtils.hideInputMethod(context, passwordEdit);
		final String password = passwordEdit.getText().toString().trim();
		final String resetPassword = resetPasswordEdit.getText().toString()
				.trim();
		// Both values are trimmed first, so an entry made only of spaces counts as empty.
		if (TextUtils.isEmpty(password) || TextUtils.isEmpty(resetPassword)) {
			WidgetUtil.ToastMessage(context,
					localization.getLanguage("pass_is_empty"));
			return;
		}

		// Compared after trimming, so "abc " and "abc" count as a match.
		if (!password.equals(resetPassword)) {
			WidgetUtil.ToastMessage(context,
					localization.getLanguage("pass_is_equde"));
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("password", password);
		// The old password comes from preferences, not from anything typed on this screen.
		params.put("old_password", PreferencesUtil.getPassword());
		// Each branch below dismisses the dialog itself, except the reset path, which hands the
		// still-open dialog on to getUserIdentity.
		new BaseHttpExcutor(new BaseTask() {
			@Override
			public void onFailure(String strMsg, ProgressDialog dialog) {
				super.onFailure(strMsg, dialog);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			@Override
			public void onSuccess(String result, ProgressDialog dialog)
					throws BaseException {
				super.onSuccess(result, dialog);

				try {
					JSONObject jsonObject = new JSONObject(result);
					String msg = jsonObject.getString("msg");
					if ("success".equals(msg)) {
						// Saved before either branch, so the stored password is already the new
						// one for any later request.
						PreferencesUtil.setPassword(password);
						if (isRegister) {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							FristAddIdentityActivity.startActivity(context);
							ActivityUtil
									.removeOneActivity(FristAddIdentityActivity.class
											.getName());
						} else {
							// The dialog stays open and is reused by the follow-up requests.
							getUserIdentity(dialog);
						}
					} else {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						WidgetUtil.ToastMessage(context, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					throw new BaseException(e);
				}
			}
		}, localization.getLanguage("waiting"), null, false).exutorForPost(
				context, UrlConfig.getUrlPath(UrlConfig.CHANGE_PASSWORD),
				params);
	}

	private void getUserIdentity(final ProgressDialog dialog) {
		// Returning here dismisses the dialog that was passed in.
		if (!NetStatus.hasNet(context)) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			WidgetUtil.ToastMessage(context,
					localization.getLanguage("not_net_conction"));
			return;
		}
		new BaseHttpExcutor(new BaseTask() {
			@Override
			public void onFailure(String strMsg, ProgressDialog dialog_) {
				super.onFailure(strMsg, dialog_);
			}

			@Override
			public void onSuccess(String result,
					final ProgressDialog dialog_)
					throws BaseException {
				super.onSuccess(result, dialog_);
				ObjectMapper objectMapper = ParserUtil.getParserMapper();
				// Parsing happens before the cache is cleared, so a reply that fails to parse
				// leaves the old identities in place.
				try {
					IdentityInfo[] identityInfos = objectMapper.readValue(
							result, IdentityInfo[].class);
					// Clearing and then adding replaces the cached identities with exactly the
					// server's list.
					MingxinpianApp.getUserIdentityProvider()
							.clearMyIdentity();
					MingxinpianApp.getUserIdentityProvider()
							.addIdentities(identityInfos);
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
				
				// Starts only after the identities are stored, and is given dialog_, so the same
				// progress dialog stays on screen for the second request.
				new BaseHttpExcutor(
						new BaseTask() {
							@Override
							public void onSuccess(String result,
									ProgressDialog dialog)
									throws BaseException {
								super.onSuccess(result, dialog);
								ObjectMapper objectMapper = ParserUtil
										.getParserMapper();
								try {
									AllCircleResult allCircleResult = objectMapper
											.readValue(result,
													AllCircleResult.class);
									// When the circle reply parses to null, nothing more happens:
									// no toast, no navigation.
									if (allCircleResult != null) {
										// The CircleEntity table is dropped and then refilled with
										// the whole list, replacing the locally cached circles.
										MingxinpianApp.dbUtils
												.dropTable(CircleEntity.class);
										MingxinpianApp.dbUtils
												.saveAll(allCircleResult
														.getData());
										WidgetUtil
												.ToastMessage(
														context,
														localization
																.getLanguage("register_ok"));
										// The notification service starts before MainActivity
										// opens; removeNotMainActivity then closes the other
										// screens that ActivityUtil tracks.
										MingxinpianApp
												.getNotificationManager()
												.startNotificationService();
										startActivity(new Intent(
												context,
												MainActivity.class));
										ActivityUtil
												.removeNotMainActivity();
									}
								} catch (Exception e) {
									e.printStackTrace();
									throw new BaseException(e);
								}
							}
						}, localization.getLanguage("waiting"),
						dialog_, true).exutorForPost(
						context,
						UrlConfig.getUrlPath(UrlConfig.MY_CIRCLE_INFOS),
						new AjaxParams());

			}
		}, localization.getLanguage("processing"), dialog, false)
				.exutorForGet(context,
						UrlConfig.getUrlPath(UrlConfig.MY_IDENTITY_INFOS),
						new AjaxParams());

	}

	
}
