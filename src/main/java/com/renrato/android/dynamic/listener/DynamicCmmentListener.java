/*
 * Toggles a post's comment panel on click and, the first time, loads the post's comments from the
 * server before showing them. onClick reads the post, its position and its CommentView from the
 * clicked view's tags. initData posts a request for the comment list, rebuilds the post's comment
 * list on a pool thread, then returns to the handler's thread to either show the panel at once or
 * first call identityInfos for the commenters' display names. The select and loadComment flags on
 * SpeakChildBean record whether the panel is open and whether the comments are already held.
 */
package com.renrato.android.dynamic.listener;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.req.CommentBean;
import com.renrato.android.dynamic.req.CommentInfo;
import com.renrato.android.dynamic.req.CommentResult;
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.android.dynamic.req.SpeakResult;
import com.renrato.android.dynamic.view.CommentView;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PoolUtils;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

public class DynamicCmmentListener implements View.OnClickListener {
	/**
	 * Read each time a panel is filled, so a callback set through setCommentCallBack also applies
	 * to responses still in flight.
	 */
	private DynamicCommentCallBack commentCallBack;

	
	public void setCommentCallBack(DynamicCommentCallBack commentCallBack) {
		this.commentCallBack = commentCallBack;
	}

	public DynamicCmmentListener(DynamicCommentCallBack commentCallBack) {
		this.commentCallBack = commentCallBack;
	}
	
	public void initData(final Context context, final SpeakChildBean speakChildBean, 
			final int positon, final CommentView commentView) {
		SpeakResult speakResult = speakChildBean.getSpeak();
		// For a forwarded post, comments are fetched for the original post that it forwards.
		if(speakResult.getForwardId() != 0) {
			speakResult = speakResult.getForwardSpeak();
		}
		AjaxParams params = new AjaxParams();
		// Page 0 with a page size of 100000 asks for all comments in one response, sorted in
		// ascending order.
		params.put("pageIndex", "0");
		params.put("pageCount", "100000");
		params.put("speakId", String.valueOf(speakResult.getSpeakId()));
		params.put("order", "asc");
		new BaseHttpExcutor(new BaseTask(){
			@Override
			public void onFailure(String strMsg, ProgressDialog dialog) {
				super.onFailure(strMsg, dialog);
			}
			
			@Override
			public void onSuccess(String result, final ProgressDialog dialog)
					throws BaseException {
				super.onSuccess(result, dialog);
				Log.e("数据", "shaj"+result);
				try {
					final CommentBean commentBean = ParserUtil.getParserMapper().
							readValue(result, CommentBean.class);
					if(commentBean != null) {
						// Created before the work moves to the pool thread, so Runnables posted to
						// it run on this thread's looper and not on the pool thread.
						final Handler handler = new Handler();
						PoolUtils.getPoolThreadUtils().execute(new Runnable() {
							@Override
							public void run() {
								List<CommentResult> comments = commentBean.getData();
								// An existing list is cleared rather than replaced, so the same
								// list object on the bean is refilled; if there is none, one is
								// created and stored first.
								List<CommentInfo> commentInfos = speakChildBean.getCommentInfos();
								if(commentInfos == null) {
									commentInfos = new ArrayList<CommentInfo>();
									speakChildBean.setCommentInfos(commentInfos);
								} else {
									commentInfos.clear();
								}
								
								if(comments != null && !comments.isEmpty()) {
									Iterator<CommentResult> iterator = null;
									final Map<Integer, List<CommentInfo>> identityIds = new HashMap<Integer, List<CommentInfo>>();
									final StringBuffer buffer = new StringBuffer();
									
									CommentInfo commentInfo = null;
									for(iterator = comments.iterator(); iterator.hasNext();) {
										commentInfo = iterator.next().getComment();
										// Entries with liked equal to 1 are left out of both the
										// shown list and the name lookup.
										if(commentInfo.getLiked() == 1) {
											continue;
										}
										int identityId = commentInfo.getIdentityId();
										List<CommentInfo> identityResults = identityIds.get(identityId);
										// The first time an identity appears, its id is appended
										// to the id string and a new group is started for it.
										// Example: identities 7, 9, 7 give the string "7,9," and
										// the map {7: [first, third], 9: [second]}.
										if(identityResults == null) {
											buffer.append(identityId);
											buffer.append(",");
											identityResults = new ArrayList<CommentInfo>();
											identityResults.add(commentInfo);
											identityIds.put(identityId, identityResults);
										} else {
											identityResults.add(commentInfo);
										}
										commentInfos.add(commentInfo);
									}
									// Every comment was skipped, so there are no names to fetch:
									// the panel is shown now and the dialog closed.
									if(identityIds.isEmpty()) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												commentView.setContent(speakChildBean, positon, commentCallBack);
												commentView.setVisibility(View.VISIBLE);
												
												speakChildBean.setSelect(true);
												speakChildBean.setLoadComment(true);
												
												if(dialog != null && dialog.isShowing()) {
													dialog.dismiss();
												}
											}
										});
										return;
									}
									// Names are fetched first and the panel is shown from the save
									// callback; the dialog is passed on to that request.
									handler.post(new Runnable() {
										@Override
										public void run() {
											identityInfos(context, buffer.toString(), identityIds, 
													new SaveSpeakCallBack() {
													@Override
													public void save() {
														commentView.setContent(speakChildBean, positon, commentCallBack);
														commentView.setVisibility(View.VISIBLE);
														
														speakChildBean.setSelect(true);
														speakChildBean.setLoadComment(true);
													}
											}, dialog);
										}
									});
									return;
								} 
									// Reached when the server returned no comments: the empty
									// panel is shown and the dialog closed.
									handler.post(new Runnable() {
										@Override
										public void run() {
											commentView.setContent(speakChildBean, positon, commentCallBack);
											commentView.setVisibility(View.VISIBLE);
											
											speakChildBean.setSelect(true);
											speakChildBean.setLoadComment(true);
											
											if(dialog != null && dialog.isShowing()) {
												dialog.dismiss();
											}
										}
									});
								}
								
						});
					} else {
						// A null parse result shows a connection-error toast and leaves the panel
						// closed.
						WidgetUtil.ToastMessage(context, R.string.connection_error);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Parse errors, including a malformed body, are rethrown wrapped in
					// BaseException.
					throw new BaseException(e);
				}
			}
		}, MingxinpianApp.getLocalization().getLanguage("waiting"), null, false).
		exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.COMMENT_LIST), params);
	}

	@Override
	public void onClick(View arg0) {
		// The caller must have set all three tags on the clicked view; the position is unboxed
		// when it is passed to initData, so it must not be null there.
		final SpeakChildBean speakChildBean = (SpeakChildBean) arg0.getTag();
		final Integer positon = (Integer) arg0.getTag(R.id.dynamic_position_id);
		final CommentView commentView = (CommentView) arg0.getTag(R.id.dynamic_item_comment_view_id);
		// An open panel is closed but its loaded comments are kept, so reopening it takes the
		// loadComment branch without a new request.
		if(speakChildBean.isSelect()) {
			commentView.setVisibility(View.GONE);
			speakChildBean.setSelect(false);
		} else {
			if(speakChildBean.isLoadComment()) {
				commentView.setContent(speakChildBean, positon, commentCallBack);
				commentView.setVisibility(View.VISIBLE);
				speakChildBean.setSelect(true);
			} else {
				initData(arg0.getContext(), speakChildBean, positon, commentView);
			}
		}
	}
	
	/**
	 * Posts the comma-separated identity ids and writes each returned display name onto every
	 * comment of that identity; ids that the map lacks are ignored. speakCallBack runs afterwards.
	 */
	private void identityInfos(final Context context, 
			final String identityIds, 
			final Map<Integer, List<CommentInfo>> identityResults, 
			final SaveSpeakCallBack speakCallBack, 
			final ProgressDialog dialog) {
		final AjaxParams params = new AjaxParams();
		params.put("identityIds", identityIds);
		new BaseHttpExcutor(new BaseTask(){
			@Override
			public void onFailure(String strMsg, ProgressDialog dialog) {
				// On failure the panel is still shown, and the comments keep whatever names they
				// already had.
				super.onFailure(strMsg, dialog);
				if(speakCallBack != null) {
					speakCallBack.save();
				}
			}
			
			@Override
			public void onSuccess(String result, ProgressDialog dialog)
					throws BaseException {
				super.onSuccess(result, dialog);
				
				try {
					IdentityInfo[] identityInfos = ParserUtil.getParserMapper().
								readValue(result, IdentityInfo[].class);
					for(int i = 0; i < identityInfos.length; i++) {
						IdentityInfo identityInfo = identityInfos[i];
						List<CommentInfo> results = identityResults.get(identityInfo.getIdentityId());
						if(results != null && !results.isEmpty()) {
							Iterator<CommentInfo> iterator = results.iterator();
							while(iterator.hasNext()) {
								CommentInfo commentInfo = iterator.next();
								commentInfo.setName(identityInfo.getDisplayName());
							}
						}
					}
					
					if(speakCallBack != null) {
						speakCallBack.save();
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
			}
		}, MingxinpianApp.getLocalization().getLanguage("waiting"), dialog, true).
		exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.IDENTITY_INFO), params);
	}
	
	/**
	 * Runs once the name lookup ends, whether it succeeded or failed.
	 */
	private interface SaveSpeakCallBack {
		void save();
	}

	public interface DynamicCommentCallBack {
		void selectPositon(int positon);
	}
}
