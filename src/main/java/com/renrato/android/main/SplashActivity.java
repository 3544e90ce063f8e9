/*
 * Shows a full-screen splash image, then after 100 ms routes the user. With no stored user id it
 * goes to LoginActivity, and when getFristCreateIdentity returns false it goes to
 * FristAddIdentityActivity. Otherwise getData fetches the friend index, posts the collected ids to
 * fetch identity details, tags each identity with its collect relation and saves them locally
 * before startEndActivity opens MainActivity. The back key is swallowed throughout, so the routing
 * can't be cut short.
 */
package com.renrato.android.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.util.ActivityUtil;
import com.renrato.android.util.BluetoothSignUtils;
import com.renrato.android.util.ImageUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.http.NetStatus;
import com.renrato.type.FriendIndexInfo;
import com.renrato.type.IdentityInfo;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * @ClassName: SplashActivity
 * 
 */
public class SplashActivity extends Activity {

	private Context context;
	private ImageView splashImageView;
	private Bitmap bitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, and setContentView comes
		// further down, so this order must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Registers in ActivityUtil; onDestroy removes it again, so the two calls must stay
		// paired.
		ActivityUtil.addActivity(SplashActivity.this);
		context = SplashActivity.this;

		setContentView(R.layout.splash_activity);

		splashImageView = (ImageView) findViewById(R.id.splash_view);
		// Kept in a field so onDestroy can recycle it.
		bitmap = ImageUtil.readBitmap(this, R.drawable.load_backgroup);
		splashImageView.setImageBitmap(bitmap);

		// 延迟跳转
		Handler handler = new Handler();
		// The Handler is created on the main thread, so the routing below also runs there, 100 ms
		// after onCreate.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (PreferencesUtil.getMyId() != 0) {
					if (PreferencesUtil.getFristCreateIdentity()) {
						getData();
					} else {
						FristAddIdentityActivity.startActivity(context);
						finish();
					}
				} else {
					startActivity(new Intent(context, LoginActivity.class));
					finish();
				}
			}
		}, 100);
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Consumes only the back key's ACTION_DOWN; returning true stops the default dispatch, and
		// onBackPressed is empty too, so back is blocked on both paths. All other keys are
		// dispatched normally.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Last step of every getData path that does not throw. Bluetooth connects only when the device
	 * supports it, it is switched on and the stored preference allows it. The notification service
	 * starts in every case, and finish() takes the splash off the back stack.
	 */
	public void startEndActivity() {
		// 初始化服务
		if (BluetoothSignUtils.getInstance().isCanUseBluetooth()
				&& BluetoothSignUtils.getInstance().isBluetoothEnabled()
				&& PreferencesUtil.getBlueToothOnOff()) {
			BluetoothSignUtils.getInstance().connectToService(context);
		}

		MingxinpianApp.getNotificationManager().startNotificationService();

		startActivity(new Intent(context, MainActivity.class));
		finish();

	}

	@Override
	protected void onDestroy() {
		ActivityUtil.removeActivity(this);
		super.onDestroy();
		// Frees the bitmap's pixel memory; the view holding it is then hidden and dropped.
		bitmap.recycle();
		bitmap = null;
		splashImageView.destroyDrawingCache();
		splashImageView.setVisibility(View.GONE);
		splashImageView = null;
	}

	/**
	 * 获取交友数据更新本地数据
	 */
	private void getData() {
		// Without a network the user is told so and the app goes on to MainActivity without
		// refreshing local data.
		if (!NetStatus.hasNet(this)) {
			WidgetUtil
					.ToastMessage(context, MingxinpianApp.getLocalization()
							.getLanguage("not_net_conction"));
			startEndActivity();
		} else {
			new BaseHttpExcutor(new BaseTask() {
				@Override
				public void onSuccess(String result, ProgressDialog dialog)
						throws BaseException {
					super.onSuccess(result, dialog);
					try {
						ObjectMapper objectMapper = ParserUtil
								.getParserMapper();
						FriendIndexInfo[] friendIndexInfos = objectMapper
								.readValue(result, FriendIndexInfo[].class);
						// Builds a comma-separated id list with a trailing comma, e.g. ids 4 and 9
						// give "4,9,". The sub value sorts each id: 1 goes into collectIds, 2 into
						// collectedByIds and 3 into both; any other value leaves the id only in
						// the string.
						StringBuilder stringBuilder = new StringBuilder();
						final List<Integer> collectIds = new ArrayList<Integer>();
						final List<Integer> collectedByIds = new ArrayList<Integer>();
						// An empty friend index skips the second request and goes straight on.
						if (friendIndexInfos.length > 0) {
							for (FriendIndexInfo friendIndexInfo : friendIndexInfos) {
								stringBuilder.append(
										friendIndexInfo.getFriendIdentity_id())
										.append(",");
								if (friendIndexInfo.getSub() == 1) {
									collectIds.add(friendIndexInfo
											.getFriendIdentity_id());
								} else if (friendIndexInfo.getSub() == 2) {
									collectedByIds.add(friendIndexInfo
											.getFriendIdentity_id());
								} else if (friendIndexInfo.getSub() == 3) {
									collectIds.add(friendIndexInfo
											.getFriendIdentity_id());
									collectedByIds.add(friendIndexInfo
											.getFriendIdentity_id());
								}

							}
							AjaxParams identityIds = new AjaxParams();
							identityIds.put("identityIds",
									stringBuilder.toString());
							new BaseHttpExcutor(new BaseTask() {
								@Override
								public void onSuccess(String result,
										ProgressDialog dialog)
										throws BaseException {
									super.onSuccess(result, dialog);
									try {
										IdentityInfo[] identityInfos = objectMapper
												.readValue(result,
														IdentityInfo[].class);
										List<IdentityInfo> identityInfos2 = new ArrayList<IdentityInfo>();
										// Rebuilds sub from the two lists with the same encoding,
										// e.g. id 9 found only in collectIds gives 1, only in
										// collectedByIds gives 2, in both gives 3, in neither
										// gives 0.
										for (IdentityInfo identityInfo : identityInfos) {
											int isC = 0;
											if (collectIds
													.contains(identityInfo
															.getIdentityId())) {
												isC = 1;
											}
											if (collectedByIds
													.contains(identityInfo
															.getIdentityId())) {
												if (isC == 1) {
													isC = 3;
												} else {
													isC = 2;
												}
											}
											identityInfo.setSub(isC);
											identityInfos2.add(identityInfo);
										}

										// Everything is saved in one call before startEndActivity,
										// so MainActivity starts after the local store is written.
										MingxinpianApp.dbUtils
												.saveAll(identityInfos2);

										startEndActivity();

									} catch (Exception e) {
										e.printStackTrace();
										throw new BaseException(e);
									}
								}

								@Override
								public void onFailure(String strMsg,
										ProgressDialog dialog) {
									super.onFailure(strMsg, dialog);
									startEndActivity();
								}
							}).exutorForPost(
									context,
									UrlConfig
											.getUrlPath(UrlConfig.IDENTITY_INFO),
									identityIds);
						} else {
							startEndActivity();
						}

					} catch (Exception e) {
						e.printStackTrace();
						throw new BaseException(e);
					}
				}

				@Override
				public void onFailure(String strMsg, ProgressDialog dialog) {
					super.onFailure(strMsg, dialog);
					startEndActivity();
				}
			}).exutorForGet(context,
					UrlConfig.getUrlPath(UrlConfig.FRIENDS_INDEX),
					new AjaxParams());
		}
	}

}
