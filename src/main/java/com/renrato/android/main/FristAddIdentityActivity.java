/*
 * Walks a user through creating their first identity card: name, phone, and an optional company
 * and position, plus an optional avatar image. onCreate fetches the user's identities from the
 * server and keeps the first as identityInfo, which every later step needs. Saving runs a chain of
 * requests in which each success starts the next: base info, identity name, then, if company or
 * position is given, work info and its link to the identity, and finally the phone contact. The
 * last success rebuilds local identity data and opens MainActivity.
 */
package com.renrato.android.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.renrato.android.PickBitmapActivity;
import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.edit.load.CreateNewsCardUtils;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.task.AddWorkInfoTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.task.UpdateContactInfoTask;
import com.renrato.android.util.ActivityUtil;
import com.renrato.android.util.BluetoothSignUtils;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.android.widget.OnBitmapPickedListener;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserContactInfo;
import com.renrato.type.UserWorkInfo;
import com.lidroid.xutils.exception.DbException;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;

public class FristAddIdentityActivity extends BaseActivity implements
		View.OnClickListener {
	private Button mBtnLogin;
	private ImageView headIcon;
	private EditText positionEdit, cardNameEdit, phoneEdit, companyEdit;
	private Bitmap imageBitmap;
	/**
	 * Set only when the onCreate fetch returns at least one identity; stays null until then, so
	 * saving and avatar upload show the missing-card toast if used too early.
	 */
	private IdentityInfo identityInfo;

	private UpdateContactInfoTask mUpdateContactInfoTask;
	private AddWorkInfoTask mAddWorkInfoTask;
	/**
	 * Held in a field because the save click sets it and saveCompany's success callback reads it
	 * later to finish the chain with addPhone.
	 */
	private String phoneNumber;
	/**
	 * Every started work-info and contact task is registered here, including one whose execute
	 * threw, because the finally blocks run either way.
	 */
	private TaskManager taskManager = new TaskManager();

	/**
	 * Clears the first-create flag before the screen opens; addPhone's success sets it back to
	 * true, so the flag is true only once the whole chain has finished.
	 */
	public static void startActivity(Context context)
	{
		Intent intent = new Intent(context, FristAddIdentityActivity.class);
		context.startActivity(intent);
		PreferencesUtil.setFristCreateIdentity(false);
	}
	/**
	 * Validates in order and shows one toast for the first failure only. Example: position
	 * "Manager" with empty company fails on the company check, while empty position with company
	 * "Acme" passes and later adds work info.
	 */
	private View.OnClickListener onNextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final String position = positionEdit.getText().toString().trim();
			final String cardName = cardNameEdit.getText().toString().trim();
			phoneNumber = phoneEdit.getText().toString().trim();
			final String company = companyEdit.getText().toString().trim();
			if (TextUtils.isEmpty(cardName)) {
				WidgetUtil.ToastMessage(context, "请输入名称！");
			} else if (TextUtils.isEmpty(phoneNumber)) {
				WidgetUtil.ToastMessage(context, "请输入手机号！");
			} else if (!TextUtils.isEmpty(position)
					&& TextUtils.isEmpty(company)) {
				WidgetUtil.ToastMessage(context, "请输入公司名称！");
			} else if (identityInfo == null) {
				WidgetUtil.ToastMessage(context, "名片不存在！");
			} else {
				// First request: posts the display name as realname; it shows no dialog of its own
				// (null dialog, false).
				AjaxParams p = new AjaxParams();
				p.put("realname", cardName);
				new BaseHttpExcutor(new BaseTask() {

					@Override
					public void onFailure(String strMsg, ProgressDialog dialog) {
						super.onFailure(strMsg, dialog);
					}

					@Override
					public void onSuccess(String result, ProgressDialog dialog)
							throws BaseException {
						super.onSuccess(result, dialog);
						if (TextUtils.isEmpty(cardName)) {
							WidgetUtil.ToastMessage(context, "默认显示名不能为空!");
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						} else {
							// Second request names realname as the identity's name field for
							// identityInfo's id, and reuses the first request's dialog.
							AjaxParams params = new AjaxParams();
							params.put("nameField", "realname");
							params.put("identityBase.identityId", String
									.valueOf(identityInfo.getIdentityId()));
							new BaseHttpExcutor(new BaseTask() {

								@Override
								public void onFailure(String strMsg,
										ProgressDialog dialog) {
									super.onFailure(strMsg, dialog);
								}

								@Override
								public void onSuccess(String result,
										ProgressDialog dialog)
										throws BaseException {
									super.onSuccess(result, dialog);
									// 更新本地身份信息
									MingxinpianApp.getUserIdentityProvider()
											.updateIdentity(identityInfo);
									// Picks one of two branches, and both end in addPhone: with
									// company or position the work-info chain gets there through
									// saveCompany, otherwise the phone is added directly. The
									// phone is never empty here because the click handler already
									// rejected that.
									if (!TextUtils.isEmpty(company)
											|| !TextUtils.isEmpty(position)) {
										UserWorkInfo workInfo = setWorkInfo(
												company, position);
										addWorkInfo(workInfo);
									} else {
										if (!TextUtils.isEmpty(phoneNumber)) {
											addPhone(phoneNumber);
										}
									}
									if (dialog != null && dialog.isShowing()) {
										dialog.dismiss();
									}
								}
							}, MingxinpianApp.getLocalization().getLanguage(
									"processing"), dialog, true)
									.exutorForGet(context, UrlConfig
											.getUrlPath(UrlConfig.IDENTITY_UPDATE), params);

						}

					}
				}, MingxinpianApp.getLocalization().getLanguage("processing"),
						null, false).exutorForPost(context, UrlConfig
						.getUrlPath(UrlConfig.BASEINFO_UPDATE), p);
			}
		}
	};

	/**
	 * Only company, position and the current-job flag 1 come from the user; dates and department
	 * are filled with "0" and industry and remarks with empty strings.
	 */
	private UserWorkInfo setWorkInfo(String company, String positionName) {
		UserWorkInfo info = new UserWorkInfo();
		info.setCompanyName(company);
		info.setCurrented(1);
		info.setStartDate("0");
		info.setDepartment("0");
		info.setEndDate("0");
		info.setIndustryName("");
		info.setPositionName(positionName);
		info.setRemarks("");
		return info;
	}

	/**
	 * Skips silently if a previous work-info task is still RUNNING, so a second tap does not send
	 * a duplicate.
	 */
	protected void addWorkInfo(final UserWorkInfo info) {
		if (mAddWorkInfoTask == null
				|| mAddWorkInfoTask.getStatus() != AsyncTask.Status.RUNNING) {

			mAddWorkInfoTask = new AddWorkInfoTask(context, info, localization
					.getLanguage("save_to_server")) {

				@Override
				protected void onExecuteOk() {
					// Copies the server-assigned id, user id and company id onto the local info,
					// since saveCompany needs a non-zero id to link the job to the identity.
					UserWorkInfo userWorkInfo2 = getUserWorkInfo();
					info.setId(userWorkInfo2.getId());
					info.setUserId(userWorkInfo2.getUserId());
					info.setCompany_id(userWorkInfo2.getCompany_id());
					saveCompany(info);
					super.onExecuteOk();
				}
			};
			try {
				mAddWorkInfoTask.execute();
			} catch (Exception e) {
				return;
			} finally {
				taskManager.addTask(mAddWorkInfoTask);
			}
		}
	}

	/**
	 * Links the saved job to the identity through newUserWorkIds; on success the chain moves on to
	 * addPhone. A null info or an id of 0 stops the chain with a toast instead.
	 */
	private void saveCompany(UserWorkInfo info) {
		if (info != null && info.getId() != 0) {
			AjaxParams params = new AjaxParams();
			params.put("identityBase.identityId", String
					.valueOf(identityInfo.getIdentityId()));
			params.put("newUserWorkIds", String.valueOf(info.getId()));
			new BaseHttpExcutor(new BaseTask() {

				@Override
				public void onSuccess(String result, ProgressDialog dialog)
						throws BaseException {
					super.onSuccess(result, dialog);
					addPhone(phoneNumber);
				}
				@Override
				public void onFailure(String strMsg, ProgressDialog dialog) {
					super.onFailure(strMsg, dialog);
				}
			}).exutorForGet(context, UrlConfig.getUrlPath(UrlConfig.IDENTITY_UPDATE), params);
		} else {
			WidgetUtil.ToastMessage(context, "请输入公司名称");
		}

	}

	/**
	 * Same RUNNING guard as addWorkInfo; the contact sent carries only the mobile number.
	 */
	private void addPhone(String phoneNumber) {
		if (mUpdateContactInfoTask == null
				|| mUpdateContactInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
			UserContactInfo createContactInfo = new UserContactInfo();
			createContactInfo.setMobile(phoneNumber);
			mUpdateContactInfoTask = new UpdateContactInfoTask(context,
					createContactInfo, localization
							.getLanguage("save_to_server")) {
				@Override
				protected void onExecuteOk() {
					super.onExecuteOk();
					//创建完成后进入主界面
					PreferencesUtil.setFristCreateIdentity(true);
					try {
						// Drops the cached CircleEntity table and replaces every locally stored
						// identity with identityInfo alone. A DbException stops the rest of this
						// block, including the move to MainActivity, and is only printed.
						MingxinpianApp.dbUtils.dropTable(CircleEntity.class);
						MingxinpianApp.getUserIdentityProvider().clearMyIdentity();
						MingxinpianApp.getUserIdentityProvider().addIdentity(identityInfo);
						WidgetUtil.ToastMessage(context, localization.getLanguage("register_ok"));

						// Connects the Bluetooth service only when the device supports it, it is
						// switched on, and the user's preference allows it.
						if (BluetoothSignUtils.getInstance().isCanUseBluetooth() && BluetoothSignUtils.getInstance().isBluetoothEnabled() && PreferencesUtil.getBlueToothOnOff())
						{
							BluetoothSignUtils.getInstance().connectToService(context);
						}
						MingxinpianApp.getNotificationManager().startNotificationService();
						startActivity(new Intent(context, MainActivity.class));

						// Opens MainActivity, then removes the other activities so this setup
						// screen is closed behind it.
						ActivityUtil.removeNotMainActivity();
					} catch (DbException e) {
						e.printStackTrace();
					}

				}
			};

			try {
				mUpdateContactInfoTask.execute();
			} catch (Exception e) {
				return;
			} finally {
				taskManager.addTask(mUpdateContactInfoTask);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs at creation with empty params. The parsed array replaces all stored identities even
		// when it is empty, and identityInfo is set only when the array has at least one element.
		new BaseHttpExcutor(new BaseTask()
		{

			@Override
			public void onFailure(String strMsg, ProgressDialog dialog)
			{
				super.onFailure(strMsg, dialog);
			}

			@Override
			public void onSuccess(String result, ProgressDialog dialog) throws BaseException
			{
				super.onSuccess(result, dialog);
				ObjectMapper objectMapper = ParserUtil.getParserMapper();
				try {
					IdentityInfo[] identityInfos = objectMapper.readValue(result, IdentityInfo[].class);
					MingxinpianApp.getUserIdentityProvider().clearMyIdentity();
					MingxinpianApp.getUserIdentityProvider().addIdentities(identityInfos);
					if (identityInfos != null && identityInfos.length > 0)
					{
						FristAddIdentityActivity.this.identityInfo = identityInfos[0];
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Parse errors are rethrown as BaseException so the base task can handle the
					// failure.
					throw new BaseException(e);
				}
			}
		}).exutorForGet(context, UrlConfig.getUrlPath(UrlConfig.MY_IDENTITY_INFOS), new AjaxParams());
	}

	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		setLeftActionVisible(false);
		setRightActionVisible(false);
		findViewById(R.id.include).setVisibility(View.INVISIBLE);
		mBtnLogin = (Button) findViewById(R.id.save_identity_bt);

		mBtnLogin.setOnClickListener(onNextClickListener);

		headIcon = (ImageView) findViewById(R.id.card_avantar_view);

		headIcon.setOnClickListener(this);

		positionEdit = (EditText) findViewById(R.id.position_name_edit);
		cardNameEdit = (EditText) findViewById(R.id.card_name_edit);
		phoneEdit = (EditText) findViewById(R.id.phone_name_edit);
		companyEdit = (EditText) findViewById(R.id.company_name_edit);
		// Pre-fills the phone field with the stored account info, which the user can still edit.
		phoneEdit.setText(PreferencesUtil.getAccountInfo());
	}

	@Override
	protected int getLayout() {
		return R.layout.frist_create_identity;
	}

	@Override
	protected String getActivityTitle() {
		return null;
	}

	@Override
	public void onClick(View v) {
		// Only the avatar view is handled; other ids do nothing.
		switch (v.getId()) {
			case R.id.card_avantar_view: {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(MingxinpianApp.getLocalization().getLanguage(
						"select_image"));

				// The item index, 0 for the first entry and 1 for the second, is passed straight
				// on as the picker action.
				builder.setItems(new String[]
						{
								MingxinpianApp.getLocalization().getLanguage("get_image_by_camra"),
								MingxinpianApp.getLocalization().getLanguage("get_image_by_album")
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startPickBitmapActivity(context, which,onBitmapPicked,true);
							}
						});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
			}

	}
	}

	public Bitmap getHeadIcon() {

		return imageBitmap;
	}

	private OnBitmapPickedListener onBitmapPicked= new OnBitmapPickedListener() {
		@Override
		public void onPicked(final Bitmap bitmap) {
			// Shows the picked image at once, then uploads it for identityInfo's id; the upload
			// listener ignores both success and failure.
			imageBitmap = bitmap;
			headIcon.setImageBitmap(imageBitmap);
			if (identityInfo != null) {
				int identityId = identityInfo.getIdentityId();
				CreateNewsCardUtils.updateImage(context, imageBitmap, identityId, new CreateNewsCardUtils.BitmapUpdateListener() {

					@Override
					public void success(String headimgurl) {
					}

					@Override
					public void feid() {
					}
				},true);
			} else {
				WidgetUtil.ToastMessage(context, "名片不存在！");
			}
		}
	};



	/**
	 * 启动图片选择页面
	 * @param context
	 * @param action
	 * @param onBitmapPicked
	 * @param needCrop
	 */
	public static void startPickBitmapActivity(final Context context, int action, final OnBitmapPickedListener onBitmapPicked, boolean needCrop)
	{
		// The callback is stored statically on PickBitmapActivity and cleared after the first
		// delivered bitmap, so each launch delivers at most one result. A second launch before a
		// pick replaces the earlier callback.
		PickBitmapActivity.setSelectPhotoCallBack(new PickBitmapActivity.SelectPhotoCallBack() {
			@Override
			public void select(Bitmap bitmap) {
				if (onBitmapPicked != null)
				{
					onBitmapPicked.onPicked(bitmap);
				}
				PickBitmapActivity.setSelectPhotoCallBack(null);
			}
		});
		Intent intent = new Intent(context,PickBitmapActivity.class);
		// needCrop is sent under the INTENT_NO_CROP key as given; PickBitmapActivity decides how
		// it reads that value.
		intent.putExtra("PickBitmapActivity.INTENT_ACTION", action);
		intent.putExtra("INTENT_NO_CROP", needCrop);
		context.startActivity(intent);
	}
}
