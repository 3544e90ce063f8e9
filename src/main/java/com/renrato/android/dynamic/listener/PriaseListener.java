/*
 * Toggles the current user's like on a speak when its like button is clicked. The clicked view's
 * tag supplies the speak, or the original speak when it is a forward. If the speak is already
 * liked, the like comment is deleted by GET. Otherwise an identity is first resolved for the
 * speak's circle and a new comment with liked=1 is posted. On success the speak's like id and
 * count are updated and DynamicManager is told.
 */
package com.renrato.android.dynamic.listener;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.moble.DynamicManager;
import com.renrato.android.dynamic.req.CommentInfo;
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.android.dynamic.req.SpeakResult;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * 用户点击点赞之后
 */
public class PriaseListener implements View.OnClickListener {

	/**
	 * One shared instance serves every like button; it keeps no per-click state, and everything a
	 * request needs is captured in its callbacks.
	 */
	private static PriaseListener listener = new PriaseListener();

	public static PriaseListener getInstance() {
		return listener;
	}

	private PriaseListener() {
	}

	@Override
	public void onClick(View view) {
		// The adapter must tag the view with a SpeakChildBean; any other tag makes this cast throw
		// ClassCastException.
		SpeakChildBean childBean = (SpeakChildBean) view.getTag();
		final SpeakResult speak = childBean.getSpeak();
		// A nonzero forward id means the like goes to the forwarded original, while the outer
		// child bean is still the one passed on for the notification.
		if (speak.getForwardId() != 0) {
			priase(view.getContext(), childBean, speak.getForwardSpeak(), view);
		} else {
			priase(view.getContext(), childBean, speak, view);
		}

	}

	public void priase(final Context context, final SpeakChildBean speakChildBean,
			final SpeakResult speak, final View view) {
		// Disabled so repeated taps cannot start a second request; each response callback below
		// re-enables it.
		view.setEnabled(false);
		// iHaveLike holds the id of my like comment, with 0 meaning not liked; e.g. 57 sends
		// commentId=57 to the delete endpoint.
		if (speak.getiHaveLike() > 0) {// 我关注过 我就取消赞
			AjaxParams params = new AjaxParams();
			params.put("commentId", String.valueOf(speak.getiHaveLike()));
			new BaseHttpExcutor(new BaseTask() {
				@Override
				public void onFailure(String strMsg, ProgressDialog progressDialog) {
					super.onFailure(strMsg, progressDialog);
					view.setEnabled(true);
				}

				@Override
				public void onSuccess(String result, ProgressDialog progressDialog)
						throws BaseException {
					super.onSuccess(result, progressDialog);
					view.setEnabled(true);
					Log.e("数据", "shaj" + result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A missing msg field throws JSONException, which is rethrown below as
						// BaseException.
						String statues = jsonObject.getString("msg");
						if ("success".equals(statues)) {
							// Resetting to 0 makes the next click take the like branch; e.g. a
							// count of 5 drops to 4.
							speak.setiHaveLike(0);
							speak.setLikeCount(speak.getLikeCount() - 1);
							// 通知
							DynamicManager.priaseDynamicSpeak(speakChildBean);
						} else {
							WidgetUtil.ToastMessage(context, "取消关注失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw new BaseException(e);
					}
				}
			}).exutorForGet(context, UrlConfig.getUrlPath(UrlConfig.COMMENT_DELETE), params);
		} else {
			// The like is posted under the identity chosen for the speak's circle; a null identity
			// re-enables the button and sends nothing.
			DynamicManager.getInstance().setIdentityByCircleId(context, speak.getCircleId(),
					new DynamicManager.IdentityCallback() {

						@Override
						public void identity(ProgressDialog progressDialog, IdentityInfo identity) {
							if (identity != null) {
								AjaxParams params = new AjaxParams();
								params.put("identityId", String.valueOf(identity.getIdentityId()));
								params.put("speakId", String.valueOf(speak.getSpeakId()));
								params.put("liked", "1");
								new BaseHttpExcutor(new BaseTask() {

									@Override
									public void onFailure(String strMsg,
											ProgressDialog progressDialog) {
										super.onFailure(strMsg, progressDialog);
										view.setEnabled(true);
									}

									@Override
									public void onSuccess(String result,
											ProgressDialog progressDialog) throws BaseException {
										super.onSuccess(result, progressDialog);
										view.setEnabled(true);
										Log.e("数据", "shaj" + result);
										try {
											CommentInfo info = ParserUtil.getParserMapper()
													.readValue(result, CommentInfo.class);
											if (info != null) {
												// The returned comment id is stored so that a later
												// click can delete this like; e.g. a count of 4
												// becomes 5.
												speak.setiHaveLike(info.getCommentId());
												speak.setLikeCount(speak.getLikeCount() + 1);
												// 通知
												DynamicManager.priaseDynamicSpeak(speakChildBean);
											} else {
												WidgetUtil.ToastMessage(context, "关注失败");
											}
										} catch (Exception e) {
											e.printStackTrace();
											throw new BaseException(e);
										}
									}
								}).exutorForPost(context,
										UrlConfig.getUrlPath(UrlConfig.COMMENT_NEW), params);
							} else {
								view.setEnabled(true);
							}
						}
					}, null, false);
		}

	}

}
