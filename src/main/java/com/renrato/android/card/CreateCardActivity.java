/*
 * Lets the user review and save a business card parsed from a scanned vCard, then collect it under
 * one of their own identities. Callers go through startActivity, which stores the parse outcome
 * and entity in static fields that onCreate then reads: a failed parse shows only a retry dialog,
 * while a successful one fills eight editable fields. Saving posts the fields to the import
 * endpoint, and the returned identity is collected either directly, when the user has exactly one
 * identity, or after a choice in the identity selection screen, which comes back through
 * onActivityResult. Back navigation reopens the scanner and closes this screen.
 */
package com.renrato.android.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.renrato.android.R;
import com.renrato.android.SelectIdentityActivity;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.view.DeleteEditTextView;
import com.renrato.android.card.view.DeleteEditTextView.InputType;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.model.VcardEntity;
import com.renrato.android.model.VcardIdentityInfo;
import com.renrato.android.task.SendCollectTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.util.JsonUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.zxing.capture.CaptureTwoDissmissActivity;
import com.zxing.capture.CaptureTwoDissmissActivity.CaptureType;

import java.util.List;

import net.tsz.afinal.http.AjaxParams;

public class CreateCardActivity extends BaseActivity {

	private DeleteEditTextView nameEditText;

	private DeleteEditTextView positionEditText;

	private DeleteEditTextView companyEditText;

	private DeleteEditTextView emailEditText;

	private DeleteEditTextView addressEditText;

	private DeleteEditTextView mobileEditText;

	private DeleteEditTextView workCallEditText;

	private DeleteEditTextView webUrlEditText;

	/**
	 * Static so that startActivity can hand over the parse outcome before the activity instance
	 * exists; the value stays until the next startActivity call replaces it.
	 */
	private static VcardParseType parseType;

	/**
	 * Parsed card data handed over by startActivity; when it is null, the fields start empty.
	 */
	private static VcardEntity vcardEntity;

	/**
	 * Request id for the parse-failure dialog, used by showDialog, onCreateDialog and
	 * dismissDialog.
	 */
	private static final int DIALOG_CODE = 121323;

	private SendCollectTask sendCollectTask;

	/**
	 * Identity returned by the import request; sendCollect reads its user id and identity id, so
	 * the import must succeed before a collect can start.
	 */
	private VcardIdentityInfo identityInfo;

	/**
	 * Collects every task started by sendCollect.
	 */
	private TaskManager taskManager = new TaskManager();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With a failed parse, no field is bound here and the screen only offers the retry dialog.
		if(parseType == VcardParseType.field) {
			showDialog(DIALOG_CODE);
		} else {
			nameEditText = (DeleteEditTextView) findViewById(R.id.create_card_name);
			nameEditText.setInputType(InputType.normal);

			positionEditText = (DeleteEditTextView) findViewById(R.id.create_card_position);
			positionEditText.setInputType(InputType.normal);

			companyEditText = (DeleteEditTextView) findViewById(R.id.create_card_company);
			companyEditText.setInputType(InputType.normal);

			emailEditText = (DeleteEditTextView) findViewById(R.id.create_card_email);
			emailEditText.setInputType(InputType.normal);

			addressEditText = (DeleteEditTextView) findViewById(R.id.create_card_address);
			addressEditText.setInputType(InputType.normal);

			mobileEditText = (DeleteEditTextView) findViewById(R.id.create_card_mobile_phone);
			mobileEditText.setInputType(InputType.normal);

			workCallEditText = (DeleteEditTextView) findViewById(R.id.create_card_work_call);
			workCallEditText.setInputType(InputType.normal);

			webUrlEditText = (DeleteEditTextView) findViewById(R.id.create_card_web_url);
			webUrlEditText.setInputType(InputType.normal);
			// Prefills from the parsed entity; the mobile field takes the entity's telephone value
			// and the work-call field takes its work phone.
			if (vcardEntity != null) {
				nameEditText.setStrContent(vcardEntity.getName());
				positionEditText.setStrContent(vcardEntity.getPosition());
				companyEditText.setStrContent(vcardEntity.getCompany());
				emailEditText.setStrContent(vcardEntity.getEmail());
				addressEditText.setStrContent(vcardEntity.getAddress());
				mobileEditText.setStrContent(vcardEntity.getTelePhone());
				workCallEditText.setStrContent(vcardEntity.getWorkPhone());
				webUrlEditText.setStrContent(vcardEntity.getWebUrl());
			}
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_create_card;
	}

	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();

		// The back arrow reopens the scanner in normal mode and then finishes, so the user returns
		// to scanning instead of the previous screen.
		setLeftAction(R.drawable.title_back_action,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						CaptureTwoDissmissActivity.startActivity(context,
								CaptureType.normal, null, true);
						finish();
					}
				});

		setLeftActionVisible(true);
		setRightButtonAction("保存", onSaveListener);
		setRightActionVisible(true);

	}

	private OnClickListener onSaveListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// The name is the only required field, and an empty name stops the save with a prompt
			// before any request is built.
			String name = nameEditText.getStrContent();
			if (TextUtils.isEmpty(name)) {
				WidgetUtil.ToastMessage(context, "请输入姓名");
				return;
			}

			AjaxParams ajaxParams = new AjaxParams();
			ajaxParams.put("email", emailEditText.getStrContent());

			ajaxParams.put("full_name", name);

			// Keeps only digits, '+' and parentheses, then drops a leading +86. For example, "+86
			// 138-0000-0000" becomes "+8613800000000" and then "13800000000". Only the mobile
			// number is normalized; the work phone is sent as typed.
			String telephone = mobileEditText.getStrContent().replaceAll(
					"[^0-9\\+\\(\\)]", "");
			if (telephone.startsWith("+86")) {
				telephone = telephone.substring(3);
			}
			ajaxParams.put("mobile", telephone);
			ajaxParams.put("companyName", companyEditText.getStrContent());
			ajaxParams.put("positionName", positionEditText.getStrContent());
			ajaxParams.put("telephone", workCallEditText.getStrContent());
			ajaxParams.put("companyAddress", addressEditText.getStrContent());
			ajaxParams.put("companyWeb", webUrlEditText.getStrContent());

			BaseHttpExcutor baseHttpExcutor = new BaseHttpExcutor(
					new BaseTask() {
						@Override
						public void onFailure(String strMsg,
								ProgressDialog dialog) {
							super.onFailure(strMsg, dialog);
						}

						@Override
						public void onSuccess(String result,
								ProgressDialog dialog) throws BaseException {
							super.onSuccess(result, dialog);
							try {
								identityInfo = JsonUtil
										.fromJson(
												result,
												VcardIdentityInfo.class);
								// A null parse result means nothing usable came back, so no
								// collect is attempted.
								if (identityInfo == null) {
									WidgetUtil.ToastMessage(context, "保存失败");
								} else {
									// Chooses the target identity. With none, the user is asked to
									// create a card first; with exactly one, its id is used
									// directly; with several, the selection screen opens and its
									// answer arrives in onActivityResult.
									List<IdentityInfo> identityInfos = MingxinpianApp
											.getUserIdentityProvider().getIdentities();
									if (identityInfos == null
											|| identityInfos.isEmpty()) {
										WidgetUtil
												.ToastMessage(context, "请先创建名片");
									} else if (identityInfos.size() == 1) {
										sendCollect(String.valueOf(identityInfos.get(0).getIdentityId()));
									} else {
										SelectIdentityActivity
												.startActivity(context);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								// A parsing failure is rethrown wrapped in BaseException instead
								// of being swallowed here.
								throw new BaseException(e);
							}
						}
					}, localization.getLanguage("waiting"), null, true);
			// Posts the fields to the import-user URL while the localized waiting message is
			// shown.
			baseHttpExcutor.exutorForPost(context,
					UrlConfig.getUrlPath(UrlConfig.IMPORT_USER), ajaxParams);

		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean dispatch = true;
		// A back-key press reopens the scanner and finishes, and the event is reported as
		// consumed; every other key event goes through normal dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			CaptureTwoDissmissActivity.startActivity(context,
					CaptureType.normal, null, true);
			finish();
		} else {
			dispatch = super.dispatchKeyEvent(event);
		}
		return dispatch;
	}

	/**
	 * Parse outcome passed to startActivity; field is the value that makes onCreate show the
	 * parse-failure dialog instead of the form.
	 */
	public static enum VcardParseType {
		field, success
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_CODE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(localization.getLanguage("memo"));
			builder.setMessage(localization.getLanguage("parse_msg_fail"));
			builder.setPositiveButton(
					localization.getLanguage("agin_start"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(DIALOG_CODE);
							CaptureTwoDissmissActivity.startActivity(context,
									CaptureType.normal, null, true);
							finish();
						}
					});
			// Not cancelable, so only the retry button or the key listener below can close it.
			builder.setCancelable(false);

			// Back while the dialog is showing dismisses it and finishes without reopening the
			// scanner, unlike the retry button.
			builder.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean dispatch = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						if (dialog != null) {
							dialog.dismiss();
							finish();
							dispatch = true;
						}
					}
					return dispatch;
				}
			});
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("add_card_title");
	}

	private void sendCollect(String identityId) {
		// Allows at most one collect at a time: a new task is created only when there is none yet
		// or the previous one is not running. Without an imported identity, it returns without
		// doing anything.
		if (sendCollectTask == null
				|| sendCollectTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (identityInfo == null) {
				return;
			}
			// Collects the imported card, identified by its user id and identity id, into the
			// chosen own identity, with a waiting message.
			sendCollectTask = new SendCollectTask(context,
					identityInfo.getUserId(), null,
					identityInfo.getIdentityId(),
					identityId, null, localization.getLanguage("waiting")) {

				@Override
				protected void onExecuteOk() {
					super.onExecuteOk();
					// On success, the user is told the card was saved and the screen closes.
					WidgetUtil.ToastMessage(context, "保存成功");
					CreateCardActivity.this.finish();
				}

			};

			// An exception from execute is ignored, but the task is still registered with the task
			// manager in finally.
			try {
				sendCollectTask.execute();
			} catch (Exception e) {

			} finally {
				taskManager.addTask(sendCollectTask);
			}
		}
	}

	/**
	 * The entry point for this screen: it sets the static entity and parse type before launching,
	 * because onCreate reads them; a later call overwrites them for any instance.
	 */
	public static void startActivity(Context context, VcardParseType parseType,
			VcardEntity parseVcardEntity) {
		Intent intent = new Intent(context, CreateCardActivity.class);
		CreateCardActivity.vcardEntity = parseVcardEntity;
		CreateCardActivity.parseType = parseType;
		context.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 18 with RESULT_OK carries the picked identity id in the identity_id extra,
		// which finishes the flow that the several-identities branch started.
		if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
			sendCollect(data.getStringExtra("identity_id"));
		}
	}
}
