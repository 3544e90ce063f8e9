/*
 * Asks for confirmation, then either deletes or hides a speak. The choice depends on whether its
 * identity belongs to the current user. The clicked view's tag supplies the speak. The dialog's
 * title and message match the action. Confirming sends a GET with the speak id to the delete or
 * hide endpoint. A "success" reply is reported to DynamicManager.deleteDynamicSpeak along with the
 * same mode.
 */
package com.renrato.android.dynamic.listener;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.moble.DynamicManager;
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.android.dynamic.req.SpeakResult;
import com.renrato.android.util.ResourceUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class RumorDeleteListener implements View.OnClickListener {

	/**
	 * A single shared instance is used, which is why the mode is copied per click rather than read
	 * from the field later.
	 */
	private static RumorDeleteListener listener = new RumorDeleteListener();

	public static RumorDeleteListener getInstance() {
		return listener;
	}

	/**
	 * Set on every click and copied for that click's confirm and response callbacks. It picks the
	 * endpoint and the mode passed to deleteDynamicSpeak.
	 */
	private boolean isMyIdentity;

	private RumorDeleteListener() {
	}

	@Override
	public void onClick(final View view) {
		final SpeakChildBean speakChildBean = (SpeakChildBean) view.getTag();
		final SpeakResult speak = speakChildBean.getSpeak();
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		if (DynamicManager.getInstance().isMyIdentity(speak.getIdentityId())) {
			isMyIdentity = true;
			builder.setTitle("删除提示");
			builder.setMessage(ResourceUtil.getString(R.string.plot_main_delete_tip));
		} else {
			isMyIdentity = false;
			builder.setTitle("移除提示");
			builder.setMessage(ResourceUtil.getString(R.string.plot_main_remove_tip));
		}
		// Copied into a final local so this dialog's callbacks keep this click's mode even if
		// another click changes the shared field first.
		final boolean myIdentity = isMyIdentity;
		// A null listener makes the cancel button only dismiss the dialog, with no request sent.
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AjaxParams params = new AjaxParams();
				// The speak id is read when the user confirms, not when the dialog opens.
				params.put("speakId", String.valueOf(speakChildBean.getSpeak().getSpeakId()));
				new BaseHttpExcutor(new BaseTask() {
					@Override
					public void onFailure(String strMsg, ProgressDialog progressDialog) {
						super.onFailure(strMsg, progressDialog);
					}

					@Override
					public void onSuccess(String result, ProgressDialog progressDialog)
							throws BaseException {
						super.onSuccess(result, progressDialog);
						Log.e("数据", "shaj" + result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							String statues = jsonObject.getString("msg");
							// Only msg equal to "success" updates the list; any other msg shows a
							// toast, and a missing msg or non-JSON reply is rethrown as
							// BaseException.
							if ("success".equals(statues)) {
								DynamicManager.deleteDynamicSpeak(myIdentity, speakChildBean);
							} else {
								WidgetUtil.ToastMessage(view.getContext(), "操作失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							throw new BaseException(e);
						}
					}
				}, MingxinpianApp.getLocalization().getLanguage("waiting"), null, true)
						.exutorForGet(
								view.getContext(),
								myIdentity ? UrlConfig.getUrlPath(UrlConfig.SPEAK_DELETE)
										: UrlConfig.getUrlPath(UrlConfig.HIDE_SPEAK), params);
			}
		});
		builder.create().show();

	}

}
