/*
 * One shared click listener asks the user to confirm reporting a post and, once the user confirms,
 * posts that post's speakId to the HIDE_SPEAK address. The post is read from the clicked view's
 * tag as a SpeakChildBean. The reply is parsed as JSON, and its msg field is compared with
 * "success".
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
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.android.util.ResourceUtil;
import com.renrato.error.BaseException;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class InformListener implements View.OnClickListener {
	private static InformListener listener = new InformListener();
	private InformListener() {}
	
	public static InformListener getInstance() {
		return listener;
	}

	@Override
	public void onClick(final View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle("举报不良内容");
		builder.setMessage(ResourceUtil.getString(R.string.plot_main_inform_tip));
		// A null listener still closes the dialog, because AlertDialog buttons dismiss it after a
		// click.
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tag is read when the user confirms, so the post reported is whatever the
				// view holds at that moment.
				SpeakChildBean speakResult = (SpeakChildBean) view.getTag();
				// Uses the post's own speakId, with no switch to a forwarded original as comment
				// loading makes.
				int speakId = speakResult.getSpeak().getSpeakId();
				AjaxParams ajaxParams = new AjaxParams();
				ajaxParams.put("speakId", String.valueOf(speakId));
				
				new BaseHttpExcutor(new BaseTask(){
					
					@Override
					public void onFailure(String strMsg, ProgressDialog dialog) {
						super.onFailure(strMsg, dialog);
					}
					
					@Override
					public void onSuccess(String result, ProgressDialog dialog)
							throws BaseException {
						super.onSuccess(result, dialog);
						Log.e("数据", "shaj"+result);
						try {
							// A reply that is not JSON or lacks msg throws here and is rethrown as
							// BaseException.
							JSONObject json = new JSONObject(result);
							String message = json.getString("msg");
							boolean isTag = "success".equals(message);
						} catch (Exception e) {
							e.printStackTrace();
							throw new BaseException(e);
						}
					}
				}, MingxinpianApp.getLocalization().getLanguage("waiting"), null, true).
						exutorForPost(view.getContext(), UrlConfig.getUrlPath(UrlConfig.HIDE_SPEAK), ajaxParams);
			}
		});
		builder.create().show();
	}

}
