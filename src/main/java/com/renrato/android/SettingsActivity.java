/*
 * Builds the settings screen. ensureUi binds the views and restores the voice and Bluetooth
 * checkboxes from PreferencesUtil, then onCreate attaches one click listener per row. Most rows
 * just open another activity, while the logout, password, voice and Bluetooth rows do their work
 * here. The two toggle rows keep each checkbox and its stored preference in step, and
 * onActivityResult does the same for Bluetooth when request 1234 returns. Logout tears down the
 * session and opens LoginActivity; the password dialog checks the old password locally before
 * posting the change with the stored auth cookie.
 */
package com.renrato.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.MyNewsCardActivity;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.activity.CircleDynamicActivity;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.setting.activity.MyOrderActivity;
import com.renrato.android.setting.activity.PrintCardActivity;
import com.renrato.android.task.LogoutTask;
import com.renrato.android.task.StopServiceTask;
import com.renrato.android.util.ActivityUtil;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.BluetoothSignUtils;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.ResourceUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.android.util.XMPPUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {

	/**
	 * Each view field is assigned only in ensureUi and stays null before it runs; onCreate and the
	 * listeners dereference them without null checks.
	 */
	private Button mLogoutButton;
	private RelativeLayout mAbountButton;
	private RelativeLayout mAccountmanagerButton;
	private RelativeLayout mFeedBackButton;
	private RelativeLayout printCardButton;
	private RelativeLayout orderFormButton;
	private ImageView	myCardIcon;
	private RelativeLayout myCardLayout;
	private RelativeLayout myInfoLayout;
	private RelativeLayout voiceLayout;
	private CheckBox voiceCheck;
	private RelativeLayout bluetoothLayout;
	private CheckBox bluetoothCheck;
	
	/**
	 * Asks for confirmation first; the cancel button only closes the dialog.
	 */
	private View.OnClickListener onLogoutClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setTitle(localization.getLanguage("logout_settings"));
			builder.setMessage(localization.getLanguage("logout_prompt"));
			builder.setPositiveButton(localization.getLanguage("ok"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Session state is dropped in this order before the login screen opens: the
					// logout call, the XMPP timer, the stored user info, the XMPP connection, then
					// the background StopServiceTask.
					LogoutTask.logout();	// 注销
					
					XMPPUtil.clearTimer();
					ApplicationUtil.clear();// 清除登录用户信息
					MingxinpianApp.getComponentManager().disconnectXmpp(null);
					new StopServiceTask(context).execute();
					
					// ActivityUtil.removeNotSettingActivity runs before the login screen starts,
					// and finish afterwards closes this activity too, so Back from LoginActivity
					// does not return to settings.
					ActivityUtil.removeNotSettingActivity();
					
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
					finish();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
	};
	
	
	private View.OnClickListener onAboutClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			ActivityUtil.startActivity(SettingsActivity.this, AboutActivity.class);
		}
	};
	
	/**
	 * Shows a change-password dialog with old and new fields and a checkbox that reveals both
	 * fields at once.
	 */
	private View.OnClickListener onAccountmanagerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LayoutInflater factory = LayoutInflater.from(SettingsActivity.this);
			final View textEntryView = factory.inflate(R.layout.dialog, null);
			final EditText oldPass = (EditText) textEntryView.findViewById(R.id.old_pass);
			final EditText newPass = (EditText) textEntryView.findViewById(R.id.new_pass);
			CheckBox viewpassBox = (CheckBox) textEntryView.findViewById(R.id.view_pass);
			viewpassBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked shows both fields as plain text and unchecked masks them. Changing
					// the input type can move the cursor, so each non-empty field puts it back at
					// the length of its trimmed text.
					if (isChecked) {
						oldPass.setInputType(InputType.TYPE_CLASS_TEXT);
						newPass.setInputType(InputType.TYPE_CLASS_TEXT);
						String oldString = oldPass.getText().toString().trim();
						String newString = newPass.getText().toString().trim();
						if (!TextUtils.isEmpty(oldString)) {
							oldPass.setSelection(oldString.length());
						}
						if (!TextUtils.isEmpty(newString)) {
							newPass.setSelection(newString.length());
						}
					} else {
						oldPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						newPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						String oldString = oldPass.getText().toString().trim();
						String newString = newPass.getText().toString().trim();
						if (!TextUtils.isEmpty(oldString)) {
							oldPass.setSelection(oldString.length());
						}
						if (!TextUtils.isEmpty(newString)) {
							newPass.setSelection(newString.length());
						}
					}
				}
			});
			new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.edit_password).setView(textEntryView)
					.setPositiveButton(localization.getLanguage("save"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Both values are trimmed, so leading or trailing spaces reach neither
							// the server nor the local comparison.
							String oldpasssString = oldPass.getText().toString().trim();
							String newpasssString = newPass.getText().toString().trim();
							// Three outcomes. Both filled and the old one equal to the stored
							// password posts the change. Both filled but not equal shows
							// invalid_old_pass. Either one empty shows invalid_login_password and
							// sends nothing. For example, old "abc" against a stored "abd" takes
							// the second branch.
							if (!TextUtils.isEmpty(oldpasssString) && !TextUtils.isEmpty(newpasssString)
									&& oldpasssString.equals(PreferencesUtil.getPassword())) {
								AjaxParams params = new AjaxParams();
								params.put("password", newpasssString);
								params.put("old_password", oldpasssString);
								FinalHttp fh = new FinalHttp();
								// The request is authenticated by a Cookie header built from the
								// stored auth token.
								fh.addHeader("Cookie", ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
								fh.post(UrlConfig.getUrlPath(UrlConfig.CHANGE_PASSWORD), params, new AjaxCallBack<String>() {
									// Shared by the callbacks: it is created in onStart and
									// dismissed on failure or after success, so onStart must run
									// before either of them.
									ProgressDialog dialog;

									@Override
									public void onStart() {
										dialog = ProgressDialog.show(SettingsActivity.this, null, localization.getLanguage("processing"), true);
										dialog.setCancelable(true);
									}

									@Override
									public void onFailure(Throwable t, int errorNo, String strMsg) {
										dialog.dismiss();
										WidgetUtil.ToastMessage(SettingsActivity.this, strMsg);
									}

									@Override
									public void onLoading(long count, long current) {
										super.onLoading(count, current);
									}

									@Override
									public void onSuccess(String t) {
										try {
											// The reply is JSON whose msg field reads "success"
											// when the change worked; any other msg text is shown
											// to the user unchanged.
											String msg = new JSONObject(t).getString("msg");
											if ("success".equals(msg)) {
												// Storing the new password locally lets a later
												// change in this dialog match its old-password check
												// against the value the server now holds.
												PreferencesUtil.setPassword(newpasssString);
												WidgetUtil.ToastMessage(SettingsActivity.this, localization.getLanguage("pass_edit_ok"));
											} else {
												WidgetUtil.ToastMessage(SettingsActivity.this, msg);
											}
										} catch (Exception e) {
											// A reply that is not JSON or has no msg field shows
											// nothing to the user, but finally still closes the
											// progress dialog.
											e.printStackTrace();
										}finally{
											dialog.dismiss();
										}
									}
								});
							} else if(!TextUtils.isEmpty(oldpasssString) && !TextUtils.isEmpty(newpasssString) && !oldpasssString.equals(PreferencesUtil.getPassword())){
								WidgetUtil.ToastMessage(SettingsActivity.this, localization.getLanguage("invalid_old_pass"));
							}else {
								WidgetUtil.ToastMessage(SettingsActivity.this, localization.getLanguage("invalid_login_password"));
							}
						}
					}).setNegativeButton(localization.getLanguage("cancel"), null).create().show();
		}
	};

	private View.OnClickListener onFeedBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			 CircleDynamicActivity.setActivity(SettingsActivity.this, UrlConfig.getFeedbackCircleId(), null, CircleDynamicActivity.OpenType.feedback);
		}
	};
	
private View.OnClickListener onOrderFormClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ActivityUtil.startActivity(SettingsActivity.this, MyOrderActivity.class);
		}
	};
	
	private View.OnClickListener onMyinfoClckListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ActivityUtil.startActivity(SettingsActivity.this, MyInfoActivity.class);
		}
	};
	
	private View.OnClickListener onMyCardClckListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ActivityUtil.startActivity(SettingsActivity.this, MyNewsCardActivity.class);
		}
	};
	
	/**
	 * A click anywhere on the row flips the checkbox and writes the same value to the voice
	 * preference, so both stay in step.
	 */
	private View.OnClickListener onVoiceClckListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(voiceCheck.isChecked()){
				voiceCheck.setChecked(false);
				PreferencesUtil.setVoiceOnOff(false);
			}else {
				voiceCheck.setChecked(true);
				PreferencesUtil.setVoiceOnOff(true);
			}
		}
	};
	
	private View.OnClickListener onBluetoothClckListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Turning off always goes through: the box clears, the preference is stored false and
			// Bluetooth is stopped.
			if(bluetoothCheck.isChecked()){//当已经启动后，点击就是关闭
				bluetoothCheck.setChecked(false);
				PreferencesUtil.setBlueToothOnOff(false);
				BluetoothSignUtils.getInstance().stopBluetooth();
			}else {//当没有启动后点击就是启动
				// Turning on changes the box and the preference only if startUseBluetooth returns
				// true. Otherwise both stay off unless onActivityResult later sees RESULT_OK for
				// request 1234.
				if(BluetoothSignUtils.getInstance().startUseBluetooth(SettingsActivity.this)){//启动成功
					bluetoothCheck.setChecked(true);
					PreferencesUtil.setBlueToothOnOff(true);
				}
			}
		}
	};
	
	private View.OnClickListener onPrintCardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActivityUtil.startActivity(SettingsActivity.this, PrintCardActivity.class);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Listeners are attached after super.onCreate because the fields they go on are set only
		// in ensureUi; those fields must be assigned by the time this call returns, or each
		// setOnClickListener below throws.
		super.onCreate(savedInstanceState);
		
		mLogoutButton.setOnClickListener(onLogoutClickListener);
		mAbountButton.setOnClickListener(onAboutClickListener);
		mAccountmanagerButton.setOnClickListener(onAccountmanagerClickListener);
		mFeedBackButton.setOnClickListener(onFeedBackClickListener);
		printCardButton.setOnClickListener(onPrintCardClickListener);
		orderFormButton.setOnClickListener(onOrderFormClickListener);
		myInfoLayout.setOnClickListener(onMyinfoClckListener);
		myCardLayout.setOnClickListener(onMyCardClckListener);
		voiceLayout.setOnClickListener(onVoiceClckListener);
		bluetoothLayout.setOnClickListener(onBluetoothClckListener);
	}

	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		
		// The title-bar back action closes the screen, and the right action is hidden.
		setLeftAction(R.drawable.title_back_action, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setLeftActionVisible(true);
		setRightActionVisible(false);
		
		mLogoutButton = (Button) findViewById(R.id.btn_logout);
		mAbountButton = (RelativeLayout) findViewById(R.id.btn_about);
		mAccountmanagerButton = (RelativeLayout) findViewById(R.id.btn_account_mg);
		mFeedBackButton = (RelativeLayout) findViewById(R.id.btn_feedback);
		printCardButton = (RelativeLayout) findViewById(R.id.btn_print_card);
		myCardLayout = (RelativeLayout) findViewById(R.id.mycard_layout);
		orderFormButton = (RelativeLayout) findViewById(R.id.btn_order_form);
		myInfoLayout = (RelativeLayout) findViewById(R.id.myinfo_layout);
		voiceLayout = (RelativeLayout) findViewById(R.id.btn_voice);
		myCardIcon = (ImageView)findViewById(R.id.mycard_icon);
		voiceCheck = (CheckBox) findViewById(R.id.voice_checkbox);
		bluetoothLayout = (RelativeLayout) findViewById(R.id.bluetooth_sign_layout);
		bluetoothCheck = (CheckBox) findViewById(R.id.bluetooth_checkbox);
		Button bluetoothName = (Button) findViewById(R.id.bluetooth_on_off);
		// On a phone without Bluetooth support the checkbox is hidden and the row label says so,
		// but the checkbox state below is still restored from the preference.
		if(!BluetoothSignUtils.getInstance().isCanUseBluetooth()){//当手机不支持蓝牙功能时
			bluetoothCheck.setVisibility(View.GONE);
			bluetoothName.setText(ResourceUtil.getString(R.string.bluetooth_not_can_use));
		}
		// Both checkboxes start from the stored preferences, which the click handlers and
		// onActivityResult keep updated.
		if(PreferencesUtil.getBlueToothOnOff()){
			bluetoothCheck.setChecked(true);
		}else{
			bluetoothCheck.setChecked(false);
		}
		if(PreferencesUtil.getVoiceOnOff()){
			voiceCheck.setChecked(true);
		}else{
			voiceCheck.setChecked(false);
		}
	}

	private void initMyLogo() {
		if(myCardIcon != null){
			try {
				IdentityInfo identityInfo = MingxinpianApp.dbUtils.findFirst(IdentityInfo.class, WhereBuilder.b("userId", "=", PreferencesUtil.getMyId()).and("isDefault","=",true));
				if(identityInfo != null){
					MingxinpianApp.getFinalBitmap().display(myCardIcon, identityInfo.getMyLogo(), MingxinpianApp.identityDefluat, MingxinpianApp.identityDefluat);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected int getLayout() {
		return R.layout.activity_settings;
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("settings");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request 1234, RESULT_OK turns the Bluetooth box and preference on if needed and then
		// calls connectToService. Any other result turns them off. Other request codes skip this
		// block and go straight to the superclass.
		if(requestCode == 1234){
			if(resultCode == RESULT_OK){
				if(!bluetoothCheck.isChecked()){
					bluetoothCheck.setChecked(true);
					PreferencesUtil.setBlueToothOnOff(true);
				}
				BluetoothSignUtils.getInstance().connectToService(context);
			}else {
				if(bluetoothCheck.isChecked()){
					bluetoothCheck.setChecked(false);
					PreferencesUtil.setBlueToothOnOff(false);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
