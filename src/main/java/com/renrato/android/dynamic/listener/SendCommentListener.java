/*
 * Opens the comment input screen for a speak and posts the submitted text as a new comment. After
 * submit, an identity is resolved for the speak's circle and used as the commenter. On a parsed
 * reply, the comment is added to the child bean's local list. The speak's comment count is raised,
 * and DynamicManager is notified so views can refresh. The list position is reported to the
 * callback before input opens.
 */
package com.renrato.android.dynamic.listener;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.activity.CommontContentInputActivity;
import com.renrato.android.dynamic.moble.DynamicManager;
import com.renrato.android.dynamic.req.CommentInfo;
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.android.dynamic.req.SpeakResult;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

public class SendCommentListener implements View.OnClickListener {

	/**
	 * Told which list position is being commented on, before the input screen opens.
	 */
	private DynamicCmmentListener.DynamicCommentCallBack commentCallBack;

	public SendCommentListener(DynamicCmmentListener.DynamicCommentCallBack commentCallBack) {
		this.commentCallBack = commentCallBack;
	}

	@Override
	public void onClick(final View view) {
		final SpeakChildBean childBean = (SpeakChildBean) view.getTag();
		// The adapter stores the item's list position under dynamic_position_id, separate from the
		// bean tag.
		final Integer position = (Integer) view.getTag(R.id.dynamic_position_id);
		final SpeakResult speak = childBean.getSpeak();
		commentCallBack.selectPositon(position);
		CommontContentInputActivity.startActivity(view.getContext(), new CommentListener() {
			@Override
			public void submit(final String comment) {
				// The identity lookup happens only when text is submitted, and the dialog it
				// supplies is handed on to the post request.
				DynamicManager.getInstance().setIdentityByCircleId(view.getContext(),
						speak.getCircleId(), new DynamicManager.IdentityCallback() {
							@Override
							public void identity(ProgressDialog dialog,
									final IdentityInfo identity) {
								AjaxParams params = new AjaxParams();
								params.put("content", comment);
								params.put("identityId", String.valueOf(identity.getIdentityId()));
								params.put("speakId", String.valueOf(speak.getSpeakId()));
								new BaseHttpExcutor(new BaseTask() {
									@Override
									public void onFailure(String strMsg, ProgressDialog dialog) {
										super.onFailure(strMsg, dialog);
										WidgetUtil.ToastMessage(view.getContext(), strMsg);
									}

									@Override
									public void onSuccess(String result, ProgressDialog dialog)
											throws BaseException {
										super.onSuccess(result, dialog);

										Log.e("数据", "shaj" + result);
										try {
											CommentInfo commentBean = ParserUtil.getParserMapper()
													.readValue(result, CommentInfo.class);
											if (commentBean != null) {
												// The displayed name is set from the posting
												// identity's display name.
												commentBean.setName(identity.getDisplayName());
												// 评论完成之后我们这里
												speak.setCommentCount(speak.getCommentCount() + 1);
												// 写入到评论当中
												List<CommentInfo> infos = childBean
														.getCommentInfos();
												// A speak with no comments yet may have a null list,
												// so one is created and attached before the first
												// add.
												if (infos == null) {
													infos = new ArrayList<CommentInfo>();
													childBean.setCommentInfos(infos);
												}
												// Appending locally shows the new comment without
												// reloading; e.g. a count of 2 becomes 3 and the
												// list gains one entry.
												infos.add(commentBean);
												DynamicManager.commentDynamicSpeak(childBean);
											} else {
												// A null parse result is shown as a connection
												// error; parse exceptions are rethrown as
												// BaseException.
												WidgetUtil.ToastMessage(view.getContext(),
														R.string.connection_error);
											}
										} catch (Exception e) {
											e.printStackTrace();
											throw new BaseException(e);
										}
									}

								}, MingxinpianApp.getLocalization().getLanguage("waiting"),
										dialog, true).exutorForPost(view.getContext(),
										UrlConfig.getUrlPath(UrlConfig.COMMENT_NEW), params);
							}
						}, null, true);
			}
		});
	}
}
