/*
 * Hosts four tab screens under a row of radio buttons, switching the tab and recolouring button
 * text whenever a button is checked. On create it registers with the message model, the
 * main-listener set and a broadcast receiver, may ask the server for a newer version, and then
 * picks the starting tab from the launching intent. onDestroy undoes those registrations. The
 * static instance field lets callbacks and dialogs reach the live activity, so it is set on create
 * and on new intent and cleared on destroy. A "checkUpload" preference keeps the update prompt
 * from repeating until the activity is destroyed.
 */
package com.renrato.android.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.renrato.android.ActiveActivity;
import com.renrato.android.CollectActivity;
import com.renrato.android.R;
import com.renrato.android.action.LaunchWebSiteAction;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.MyNewsCardActivity;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.activity.DynamicMainActivity;
import com.renrato.android.dynamic.listener.MessageReceiver;
import com.renrato.android.location.Localization;
import com.renrato.android.message.model.MessageModel;
import com.renrato.android.task.BaseBusyTask;
import com.renrato.android.util.ActivityUtil;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.NetworkStateUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.ResourceUtil;
import com.renrato.error.BaseException;
import com.renrato.http.NetStatus;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.ImageUtil;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class MainActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, MessageReceiver,
		MessageModel.AccountChangeCallBack, MainCallBackUtils.MainListener {
	private Localization localization;
	private TabHost tabHost;
	/**
	 * Tag strings are localized labels used both as tab tags and as titles; setCurrentTabByTag
	 * only works while they equal the values passed to newTabSpec in initTabs.
	 */
	private String mCollectTag;
	private String mActiveTag;
	private String myInformation;
	private String settingsTag;
	private RadioButton mActive;
	private RadioButton myCard;
	private RadioButton mCollect;
	private RadioButton settings;
	private RelativeLayout mainButtomLayout;
	/**
	 * Intent extra read by initData: 1 opens the collect tab, 2 the square tab, and any other
	 * value or a missing extra the active tab.
	 */
	public static final String NOTIFITY_TYPE = "notifity";
	public static MainActivity instance;
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	public static int DIALOG_EXIT_CONFIRM = 530;
	/**
	 * Non-null while the account-change dialog is open; dispatchKeyEvent then ignores the back
	 * key, and accountChange will not build a second dialog.
	 */
	private AlertDialog.Builder builder;
	/**
	 * Non-null while the guide overlay is shown, so the back key hides the overlay instead of
	 * asking to quit.
	 */
	private RelativeLayout isFristUse;
	/**
	 * True between onStop and onStart; checkNewVersion uses it to pick which activity hosts the
	 * update dialog.
	 */
	private boolean isStop;
	private ImageView mNotiImageView;
	/**
	 * Shows or hides the collect badge from the "show_collected_by_noti" extra; a missing extra
	 * counts as true, so the badge is shown.
	 */
	private BroadcastReceiver notiBroadcastReceiverreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isVisibility = intent.getBooleanExtra("show_collected_by_noti", true);
			if (mNotiImageView != null) {
				if (isVisibility) {
					mNotiImageView.setVisibility(View.VISIBLE);
				} else {
					mNotiImageView.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	private ImageView mDynamicImageView;
	/**
	 * Bitmap behind the guide overlay, kept so setVisibleShow can recycle it.
	 */
	private Bitmap useMainActivityStudy;

	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		ActivityUtil.addActivity(this);
		ActivityUtil.removeAllActivity();
		MessageModel.addAcountCallBacks(this);
		MessageModel.addMessageReceiver(this);
		MainCallBackUtils.addMainListener(this);
		registerReceiver(notiBroadcastReceiverreceiver, new IntentFilter("intent_receive_collected_notify"));
		localization = MingxinpianApp.getLocalization();
		// Tabs and radio buttons must exist before initData, which selects tabs and checks
		// buttons.
		initTabs();
		// "isCheck" becomes true once an update dialog has been shown and is reset in onDestroy,
		// so the check runs again only after the activity is recreated.
		SharedPreferences sp = getSharedPreferences("checkUpload", 0);
		boolean ischeck = sp.getBoolean("isCheck", false);
		if (!ischeck)
			checkNewVersion();
		initData();
	}

	/**
	 * setIntent replaces the stored intent so initData reads the new notification extra rather
	 * than the one from creation.
	 */
	protected void onNewIntent(Intent intent) {
		instance = this;
		setIntent(intent);
		initData();
		super.onNewIntent(intent);
	}

	private void initData() {
		// A stored id of 0 sends the user to SplashActivity and finishes without selecting any
		// tab.
		if (PreferencesUtil.getMyId() == 0) {
			startActivity(new Intent(MainActivity.instance, SplashActivity.class));
			finish();
			return;
		}
		// Tab indexes follow initTabs: 0 active, 1 collect, 2 square, 3 settings. For type 2,
		// checking myCard fires onCheckedChanged, which moves to the square tab; the explicit tag
		// switch below repeats this in case the button was already checked and fired nothing.
		int intent = getIntent().getIntExtra(NOTIFITY_TYPE, 0);
		if (intent == 1) {
			if (NetStatus.hasNet(this))
				MingxinpianApp.getNotificationManager().startNotificationService();
			MainActivity.this.tabHost.setCurrentTab(1);
			mCollect.setChecked(true);
		} else if (intent == 2) {
			if (NetStatus.hasNet(this))
				MingxinpianApp.getNotificationManager().startNotificationService();
			MainActivity.this.tabHost.setCurrentTab(0);
			myCard.setChecked(true);
			MainActivity.this.tabHost.setCurrentTabByTag(myInformation);
			MessageModel.refreshDynamic();
		} else {
			MainActivity.this.tabHost.setCurrentTab(0);
			mActive.setChecked(true);
		}
	}

	/**
	 * Only the quit dialog is built here. Its positive button runs a busy task that dismisses the
	 * dialog in onPreExecute, closes every tracked activity, lets analytics record the kill, and
	 * ends the process.
	 */
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_EXIT_CONFIRM) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(localization.getLanguage("quit_app_title"));
			builder.setMessage(localization.getLanguage("quit_prompt"));
			builder.setNegativeButton(localization.getLanguage("cancel"), null);
			builder.setPositiveButton(localization.getLanguage("quit"), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {

					new BaseBusyTask<Context>(MainActivity.this) {
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							dialog.dismiss();
						}

						@Override
						protected void onExecute() throws BaseException {
							ActivityUtil.exitAllActivity();
							MobclickAgent.onKillProcess(MainActivity.instance);
							int pid = android.os.Process.myPid();
							android.os.Process.killProcess(pid);

						}

					}.execute();
				}
			});
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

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

	/**
	 * The "StudyPage" flag is written false as soon as the overlay is shown, so it appears at most
	 * once per install unless that preference is cleared.
	 */
	private void initUseStudyView() {
		if (isFristUseMain()) {
			if (isFristUse == null)
				isFristUse = (RelativeLayout) findViewById(R.id.main_study_backgroup);
			isFristUse.setFocusable(true);
			isFristUse.setClickable(true);
			isFristUse.setVisibility(View.VISIBLE);
			useMainActivityStudy = ImageUtil.readBitMap(MainActivity.this, R.drawable.main_study_backgroup);
			BitmapDrawable drawble = new BitmapDrawable(useMainActivityStudy);
			isFristUse.setBackgroundDrawable(drawble);
			isFristUse.setOnClickListener(this);
			SharedPreferences.Editor editor = getSharedPreferences("StudyPage", 0).edit();
			editor.putBoolean("isFristUse", false);
			editor.commit();
		}
	}

	/**
	 * Frees the overlay bitmap and nulls isFristUse, which returns the back key to showing the
	 * quit prompt.
	 */
	private void setVisibleShow() {
		if (useMainActivityStudy != null) {
			useMainActivityStudy.recycle();
			useMainActivityStudy = null;
		}
		if (isFristUse != null) {
			isFristUse.setFocusable(false);
			isFristUse.setClickable(false);
			isFristUse.setVisibility(View.GONE);
			isFristUse.destroyDrawingCache();
			isFristUse = null;
			System.gc();
		}
	}

	private boolean isFristUseMain() {
		SharedPreferences sp = getSharedPreferences("StudyPage", 0);
		return sp.getBoolean("isFristUse", true);

	}

	/**
	 * Tabs are added in the order active, collect, square, settings; initData relies on those
	 * indexes.
	 */
	private void initTabs() {
		mainButtomLayout = (RelativeLayout) findViewById(R.id.main_buttom_layout);
		tabHost = this.getTabHost();
		myInformation = localization.getLanguage("square");
		mCollectTag = localization.getLanguage("person_relation");
		mActiveTag = localization.getLanguage("active");
		settingsTag = localization.getLanguage("renrato_me");
		initRaidos();
		tabHost.addTab(tabHost.newTabSpec(mActiveTag).setIndicator(mActiveTag, ResourceUtil.getDrawable(R.drawable.appshareimage_icon))
				.setContent(new Intent(this, ActiveActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(mCollectTag).setIndicator(mCollectTag, ResourceUtil.getDrawable(R.drawable.myinf_collect_selected))
				.setContent(new Intent(this, CollectActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(myInformation).setIndicator(myInformation, ResourceUtil.getDrawable(R.drawable.card_tab_button))
				.setContent(new Intent(this, DynamicMainActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(settingsTag).setIndicator(settingsTag, ResourceUtil.getDrawable(R.drawable.settings_tab_button_checked))
				.setContent(new Intent(this, MyNewsCardActivity.class)));
	}

	/**
	 * Button-to-tab mapping: radio_button0 is square, radio_button1 active, radio_button2
	 * settings, radio_button3 collect. receiverDynamic(null) only sets the dynamic badge from the
	 * stored flag, because a null id skips the refresh.
	 */
	private void initRaidos() {
		myCard = ((RadioButton) findViewById(R.id.radio_button0));
		myCard.setOnCheckedChangeListener(this);
		mCollect = ((RadioButton) findViewById(R.id.radio_button3));
		mCollect.setOnCheckedChangeListener(this);
		mActive = ((RadioButton) findViewById(R.id.radio_button1));
		mActive.setOnCheckedChangeListener(this);
		settings = ((RadioButton) findViewById(R.id.radio_button2));
		settings.setOnCheckedChangeListener(this);
		mNotiImageView = (ImageView) findViewById(R.id.collect_noti_view);
		mDynamicImageView = (ImageView) findViewById(R.id.dynamic_noti_view);
		receiverDynamic(null);
		this.setTitle(myInformation);
		mActive.setChecked(true);
	}

	/**
	 * Every back-key press is consumed, and nothing else happens while the account dialog is open.
	 * Other keys, including the back key's release, go to the default handling.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bRet = true;
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			if (builder == null) {
				if (isFristUse != null)
					setVisibleShow();
				else
					showDialog(DIALOG_EXIT_CONFIRM);
			}
		} else {
			bRet = super.dispatchKeyEvent(event);
		}

		return bRet;
	}

	/**
	 * A checked button switches the tab, highlights its text and sets the title. An unchecked
	 * button only restores the normal colour. The square button does nothing if that tab is
	 * already current, and it refreshes the dynamic feed only when the stored flag says there is
	 * new content.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_button3:
				tabHost.setCurrentTabByTag(mCollectTag);
				mCollect.setTextColor(getResources().getColor(R.color.activity_main_checked));
				this.setTitle(mCollectTag);
				break;
			case R.id.radio_button1:
				tabHost.setCurrentTabByTag(mActiveTag);
				mActive.setTextColor(getResources().getColor(R.color.activity_main_checked));
				this.setTitle(mActiveTag);
				break;
			case R.id.radio_button0:
				if (!myInformation.equals(tabHost.getCurrentTabTag())) {
					if (PreferencesUtil.isHasDynamic()) {
						MessageModel.refreshDynamic();
					}
					tabHost.setCurrentTabByTag(myInformation);
					myCard.setTextColor(getResources().getColor(R.color.activity_main_checked));
					this.setTitle(myInformation);
				}
				break;
			case R.id.radio_button2:
				tabHost.setCurrentTabByTag(settingsTag);
				settings.setTextColor(getResources().getColor(R.color.activity_main_checked));
				this.setTitle(settingsTag);
				break;
			}
		} else {
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				myCard.setTextColor(getResources().getColor(R.color.activity_main_normal));
				break;
			case R.id.radio_button2:
				settings.setTextColor(getResources().getColor(R.color.activity_main_normal));
				break;
			case R.id.radio_button1:
				mActive.setTextColor(getResources().getColor(R.color.activity_main_normal));
				break;
			case R.id.radio_button3:
				mCollect.setTextColor(getResources().getColor(R.color.activity_main_normal));
				break;
			}
		}
	}

	/**
	 * Skipped when there is no network. The server reply must hold patch_level, link, desc and
	 * force_update. For example, an installed version of 5 and a patch_level of 6 show the dialog,
	 * while 6 against 6 does not.
	 */
	private void checkNewVersion() {
		if (NetStatus.hasNet(this)) {
			AjaxParams params = new AjaxParams();
			params.put("client", "mxp_android");
			new BaseHttpExcutor(new BaseTask() {

				@Override
				public void onFailure(String strMsg, ProgressDialog dialog) {
					super.onFailure(strMsg, dialog);
				}

				@Override
				public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
					super.onSuccess(result, dialog);
					try {
						if (MainActivity.instance != null) {
							JSONObject jsonObject = new JSONObject(result);
							int versioncode = jsonObject.getInt("patch_level");
							final String link = jsonObject.getString("link");
							if (ApplicationUtil.getVersion() < versioncode) {
								AlertDialog.Builder builder;
								// While this activity is stopped, the dialog is attached to the
								// last tracked activity so it still appears on screen.
								if (!isStop)
									builder = new AlertDialog.Builder(MainActivity.instance);
								else
									builder = new AlertDialog.Builder(ActivityUtil.getLastActivity());

								builder.setTitle(localization.getLanguage("update_tip"));
								builder.setMessage(jsonObject.getString("desc"));
								boolean isForceUpdate = jsonObject.getBoolean("force_update");
								// The cancel button is left out only for a forced update on Wi-Fi.
								// The dialog below is made non-cancelable in every case, so back
								// or an outside touch never dismisses it.
								if (isForceUpdate && NetworkStateUtil.isWiFiActive(MainActivity.instance))
									builder.setCancelable(false);
								else {
									builder.setNegativeButton(localization.getLanguage("cancel_upgrade"), null);
									builder.setCancelable(true);
								}
								builder.setPositiveButton(localization.getLanguage("update_now"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										new LaunchWebSiteAction(MainActivity.instance, link).launch();
									}
								});
								AlertDialog updateDialog = builder.create();
								updateDialog.setCancelable(false);
								updateDialog.setCanceledOnTouchOutside(false);
								// The flag is written only when the dialog actually shows, so a
								// failed or skipped request allows another check on the next
								// creation.
								updateDialog.setOnShowListener(new DialogInterface.OnShowListener() {

									@Override
									public void onShow(DialogInterface dialog) {
										SharedPreferences sp = MainActivity.instance.getSharedPreferences("checkUpload", 0);
										SharedPreferences.Editor editor = sp.edit();
										editor.putBoolean("isCheck", true);
										editor.commit();
									}
								});
								updateDialog.show();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						throw new BaseException(e);
					}

				}

			}).exutorForGet(instance, UrlConfig.getUrlPath(UrlConfig.VERSION_LATEST), params);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the shown-update flag so the next creation of this activity checks for a new
		// version again.
		SharedPreferences sp = this.getSharedPreferences("checkUpload", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isCheck", false);
		editor.commit();
		MessageModel.removeMessageReceiver(this);
		MessageModel.removeAcountCallBacks(this);
		MainCallBackUtils.removeMainListener(this);
		ActivityUtil.removeActivity(this);
		super.onDestroy();
		// Unregistering a receiver that is not registered throws, so any failure here is
		// swallowed.
		try {
			if (notiBroadcastReceiverreceiver != null)
				unregisterReceiver(notiBroadcastReceiverreceiver);
		} catch (Exception e) {
		}
		instance = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_study_backgroup:
			setVisibleShow();
			break;
		}
	}

	@Override
	public void refreshDynamic() {
	}

	@Override
	public void receiverDynamic(final String dynamicId) {
		if (mDynamicImageView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDynamicImageView.setVisibility(PreferencesUtil.isHasDynamic() ? View.VISIBLE : View.INVISIBLE);
					if (dynamicId != null && myInformation.equals(tabHost.getCurrentTabTag())) {

						if (PreferencesUtil.isHasDynamic()) {
							MessageModel.refreshDynamic();
						}
					}
				}
			});

		}
	}

	@Override
	public void accountChange(boolean isOtherLogin) {
		tabHost.setCurrentTabByTag(myInformation);
		if (builder == null) {
			builder = new AlertDialog.Builder(MainActivity.instance);
			builder.setTitle(localization.getLanguage("quit_logout_title"));
			if (isOtherLogin)
				builder.setMessage(localization.getLanguage("quit_logout_message"));
			else
				builder.setMessage(localization.getLanguage("cancel_logout_message"));
			builder.setCancelable(false);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
						if (dialog != null) {
							return true;
						}
					}
					return false;
				}
			});
			builder.setPositiveButton(localization.getLanguage("onkown"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					builder.setOnKeyListener(null);
					builder = null;
					if (PreferencesUtil.getMyId() == 0)
						startActivity(new Intent(MainActivity.instance, LoginActivity.class));
					else
						startActivity(new Intent(MainActivity.instance, MainActivity.class));
				}
			});
			builder.create();
			builder.show();
		}
	}

	@Override
	public void backCircle() {
		if (mDynamicImageView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActive.setChecked(true);
				}
			});
		}
	}

	@Override
	public void changeButtom(boolean flag) {
		mainButtomLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
	}
}
