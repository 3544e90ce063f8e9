/*
 * Acts as a single shared hub for speaks (posts). It broadcasts add, comment, praise and delete
 * events to registered listeners, and it caches the current user's identity per circle and the ids
 * of all of the user's identities. It also fills a list of speaks with details in place.
 * getDynamicIndetityEntity groups the speaks by identity, circle and forward id on a pool thread,
 * then posts back to the caller's thread. From there getSpeakInfo, identityInfos and circleInfos
 * run as a chain of HTTP calls, each starting the next on success or failure, and notifyData ends
 * the chain. sendDynamic posts a new speak, first resolving the circle identity when a circle is
 * given, then broadcasts the created speak.
 */
package com.renrato.android.dynamic.moble;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.req.Annotations;
import com.renrato.android.dynamic.req.AnnotationsIdBean;
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.android.dynamic.req.SpeakResult;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.util.JsonUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PoolUtils;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.http.AjaxParams;

public class DynamicManager {
	
	/**
	 * Callbacks for speak changes; each static broadcast method below calls the matching method on
	 * every registered listener.
	 */
	public interface AddDynamicListener {
		void addDynamic(SpeakChildBean speakChildBean);
		void commentDynamic(SpeakChildBean speakChildBean);
		void priaseDynamic(SpeakChildBean speakChildBean);
		void deleteDynamic(boolean isSpeak, SpeakChildBean speakChildBean);
	}
	
	/**
	 * Receives the identity lookup result; both arguments are null when the request fails or
	 * parses to null, and the dialog is null when the answer came from the cache.
	 */
	public interface IdentityCallback {
		void identity(ProgressDialog progressDialog, IdentityInfo identityInfo);
	}
	
	/**
	 * Created eagerly; the private constructor makes getInstance the only way to reach it, so the
	 * identity caches below are effectively shared by all callers.
	 */
	private static DynamicManager dynamicManager = new DynamicManager();
	/**
	 * Static and shared; being a HashSet, registering the same listener twice still delivers each
	 * event once, and delivery order is unspecified. A listener stays here until removeDynamic is
	 * called with it.
	 */
	private static Set<AddDynamicListener> addDynamicListeners = new HashSet<DynamicManager.AddDynamicListener>();
	/**
	 * Maps circle id to the user's identity in that circle, filled only by getCircleInIdentityId
	 * and read by isExitIdentityId.
	 */
	public HashMap<Integer, IdentityInfo> identityByCircleIds = new HashMap<Integer, IdentityInfo>();
	/**
	 * Ids of every identity the current user owns, loaded lazily by initAllIdentityId.
	 */
	private Set<Integer> userIdentityIds=new HashSet<Integer>();
	public static DynamicManager getInstance() {
		return dynamicManager;
	}

	private DynamicManager() {
			
	}
	
	
	
	/**
	 * Empties both caches, so the next circle lookup goes to the server and the next isMyIdentity
	 * reloads from the identity provider.
	 */
	public  void  clearIndetityData(){
		identityByCircleIds.clear();
		userIdentityIds.clear();
	}

	public static void addDynamic(AddDynamicListener addDynamicListener) {
		addDynamicListeners.add(addDynamicListener);
	}

	public static void removeDynamic(AddDynamicListener addDynamicListener) {
		addDynamicListeners.remove(addDynamicListener);
	}

	/**
	 * 新增说说成功后通知所有监听器刷新列表
	 * @param speakChildBean
	 */
	public static void addDynamicSpeak(SpeakChildBean speakChildBean) {
		// Returns at once when no listener is registered.
		if (addDynamicListeners == null || addDynamicListeners.isEmpty()) {
			return;
		}
		// Iterates the live set, so a listener must not register or unregister from inside this
		// callback, or the HashSet iterator throws ConcurrentModificationException.
		Iterator<AddDynamicListener> it = addDynamicListeners.iterator();
		while (it.hasNext()) {
			AddDynamicListener addDynamicListener = it.next();
			addDynamicListener.addDynamic(speakChildBean);
		}
	}
	
	/**
	 * Same delivery rules as addDynamicSpeak, calling commentDynamic.
	 */
	public static void commentDynamicSpeak(SpeakChildBean speakChildBean) {
		if (addDynamicListeners == null || addDynamicListeners.isEmpty()) {
			return;
		}
		Iterator<AddDynamicListener> it = addDynamicListeners.iterator();
		while (it.hasNext()) {
			AddDynamicListener addDynamicListener = it.next();
			addDynamicListener.commentDynamic(speakChildBean);
		}
	}
	
	/**
	 * Same delivery rules as addDynamicSpeak, calling priaseDynamic.
	 */
	public static void priaseDynamicSpeak(SpeakChildBean speakChildBean) {
		if (addDynamicListeners == null || addDynamicListeners.isEmpty()) {
			return;
		}
		Iterator<AddDynamicListener> it = addDynamicListeners.iterator();
		while (it.hasNext()) {
			AddDynamicListener addDynamicListener = it.next();
			addDynamicListener.priaseDynamic(speakChildBean);
		}
	}
	
	/**
	 * Same delivery rules as addDynamicSpeak; isSpeak is passed through unchanged to every
	 * listener.
	 */
	public static void deleteDynamicSpeak(boolean isSpeak, SpeakChildBean speakChildBean) {
		if (addDynamicListeners == null || addDynamicListeners.isEmpty()) {
			return;
		}
		Iterator<AddDynamicListener> it = addDynamicListeners.iterator();
		while (it.hasNext()) {
			AddDynamicListener addDynamicListener = it.next();
			addDynamicListener.deleteDynamic(isSpeak, speakChildBean);
		}
	}

	/**
	 * Cache read only; returns null when the circle has not been looked up yet and never starts a
	 * request.
	 */
	public IdentityInfo isExitIdentityId(int circleId) {
		return identityByCircleIds.get(circleId);
	}

	/**
	 * Loads the id set first when it is empty. For example, with identities 7 and 9 loaded,
	 * isMyIdentity(9) is true and isMyIdentity(5) is false.
	 */
	public boolean isMyIdentity(int identityId){
		initAllIdentityId();
		return userIdentityIds.contains(identityId);
	}
	
	public  void initAllIdentityId(){
		// Loads only when empty; if the provider returns null or no identities, the set stays
		// empty and every later call asks the provider again.
		if(userIdentityIds.isEmpty()){
			List<IdentityInfo> identities=MingxinpianApp.getUserIdentityProvider().getIdentities();
			if(null==identities||identities.isEmpty()){
				return ;
			}
			for(IdentityInfo info:identities){
				userIdentityIds.add(info.getIdentityId());
			}
		}
	}
	public void getCircleInIdentityId(final Context context, final int circleId, final IdentityCallback identityCallback, final ProgressDialog dialog, boolean isNeedDialog) {
		// GET request with the circle id; the "waiting" dialog text is passed only when
		// isNeedDialog is true.
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("circleId", String.valueOf(circleId));
		new BaseHttpExcutor(new BaseTask(){
			
			@Override
			public void onFailure(String strMsg, final ProgressDialog progress) {
				super.onFailure(strMsg, progress);
				// On failure the callback gets (null, null) and nothing is cached, so the next
				// lookup for this circle retries.
				if (identityCallback != null) {
					identityCallback.identity(null, null);
				}
			}
			
			@Override
			public void onSuccess(String t, final ProgressDialog progress) throws BaseException {
				super.onSuccess(t, progress);
				try {
					IdentityInfo identityInfo = ParserUtil.getParserMapper().readValue(t, IdentityInfo.class);
					if (identityInfo != null) {
						// The result is cached only when a callback was supplied, and it is stored
						// before the callback runs. For example, once circle 12 is cached,
						// setIdentityByCircleId for circle 12 answers at once with a null dialog.
						if (identityCallback != null) {
							identityByCircleIds.put(circleId, identityInfo);
							identityCallback.identity(progress, identityInfo);
						}
					} else {
						// Dismissed here because the callback receives a null dialog on this path
						// and cannot close it.
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						if (identityCallback != null) {
							identityCallback.identity(null, null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A parse error is rethrown wrapped in BaseException, so the callback is not
					// invoked on this path.
					throw new BaseException(e);
				}
				
			}
			
		}, isNeedDialog ? MingxinpianApp.getLocalization().getLanguage("waiting") : null, dialog, false).exutorForGet(context, UrlConfig.getUrlPath(UrlConfig.SELECT_CIRLCE_IDENTITY), ajaxParams);
	}
	/**
	 * 获取当前用户在圈子内的身份，已缓存时直接回调
	 * @param context
	 * @param circleId
	 * @param identityCallback
	 * @param dialog
	 * @param isNeedDialog
	 */
	public void setIdentityByCircleId(final Context context,final int circleId,final IdentityCallback identityCallback, final ProgressDialog dialog, final boolean isNeedDialog){
		// A cache hit skips the network; a miss starts the GET lookup.
		IdentityInfo identityInfo = isExitIdentityId(circleId);
		if (identityInfo == null) {
			getCircleInIdentityId(context,circleId,identityCallback,dialog, isNeedDialog);
		} else {
			if (identityCallback != null) {
				// Runs synchronously on the caller's thread with a null dialog, since no request
				// was made.
				identityCallback.identity(null,identityInfo);
			}
		}
	}
	/**
	 * Receives the same list instance that was passed in, with its SpeakResult objects modified in
	 * place.
	 */
	public interface DynamicIdentityCallBack {
		void notifyData(List<SpeakChildBean> speakLists);
	}
	/**
	 * Must be called on a thread with a Looper, because new Handler() binds to the current
	 * thread's looper. The grouping runs on a pool thread, and the HTTP chain continues on this
	 * thread.
	 */
	public void getDynamicIndetityEntity(final Context context, final List<SpeakChildBean> speakLists, final boolean isRefresh,
										 final DynamicIdentityCallBack dynamicIdentityCallBack) {
		// Captured on the calling thread so that the post at the end brings getSpeakInfo back to
		// it.
		final Handler handler = new Handler();
		PoolUtils.getPoolThreadUtils().execute(new Runnable() {
			@Override
			public void run() {
				// The list is read on the pool thread without a copy, so the caller should leave
				// it unchanged until notifyData arrives.
				Iterator<SpeakChildBean> it = speakLists.iterator();
				// Each buffer collects distinct ids joined with a trailing comma; for example, ids
				// 5, 8, 5 give "5,8,". The maps send each id to the speaks that need its data.
				final StringBuffer identityIdStringBuffer = new StringBuffer();
				final StringBuffer circleIdStringBuffer = new StringBuffer();
				final StringBuffer forwardIdsStringBuffer = new StringBuffer();
				final Map<Integer, List<SpeakResult>> identityIds = new HashMap<Integer, List<SpeakResult>>();
				final Map<Integer, List<SpeakResult>> circleIds = new HashMap<Integer, List<SpeakResult>>();
				final Map<Integer, List<SpeakResult>> forwardIds = new HashMap<Integer, List<SpeakResult>>();
				List<SpeakResult> speakResults = new ArrayList<SpeakResult>();
				// The refresh branch also sets speakType 2 and the current user id, skips circle
				// id 0, and files forward-person and forward-circle targets. The other branch
				// files every circle id, including 0, and ignores those two targets.
				if (isRefresh) {
					SpeakChildBean speakChildBean = null;
					SpeakResult speakResult = null;
					while(it.hasNext()) {
						speakChildBean = it.next();
						speakResult = speakChildBean.getSpeak();
						// Lowers the comment count by the like count, e.g. 10 and 3 give 7. Each
						// call subtracts again, so a given list should pass through here once.
						speakResult.setCommentCount(speakResult.getCommentCount() - speakResult.getLikeCount());
						speakResult.setSpeakType(2);
						speakResult.setCurrentUserId(PreferencesUtil.getMyId());
						speakResults.add(speakResult);
						List<SpeakResult> identitySpeakResults = null;
						List<SpeakResult> circleSpeakResults = null;
						List<SpeakResult> forwardSpeakResults = null;
						int identityId = speakResult.getIdentityId();
						int circleId = speakResult.getCircleId();
						int forwardId = speakResult.getForwardId();
						int forwardPersonId = speakResult.getForwardPersonId();
						int forwardCircleId = speakResult.getForwardCircleId();
						// The first time an id is seen it is appended to the buffer and given a
						// new list; later speaks with the same id only join that list, so each id
						// is requested once.
						identitySpeakResults = identityIds.get(identityId);
						if (identitySpeakResults == null) {
							identityIdStringBuffer.append(identityId);
							identityIdStringBuffer.append(",");
							identitySpeakResults = new ArrayList<SpeakResult>();
							identitySpeakResults.add(speakResult);
							identityIds.put(identityId, identitySpeakResults);
						} else {
							identitySpeakResults.add(speakResult);
						}
						// A circle id of 0 is treated as "no circle" and is not requested.
						if (circleId != 0) {
							circleSpeakResults = circleIds.get(circleId);
							if (circleSpeakResults == null) {
								circleIdStringBuffer.append(circleId);
								circleIdStringBuffer.append(",");
								circleSpeakResults = new ArrayList<SpeakResult>();
								circleSpeakResults.add(speakResult);
								circleIds.put(circleId, circleSpeakResults);
							} else {
								circleSpeakResults.add(speakResult);
							}
						}
						// Only one forward target is filed per speak, in the order forwarded
						// speak, then forwarded person, then forwarded circle.
						if (forwardId != 0 ) {
							forwardSpeakResults = forwardIds.get(forwardId);
							if (forwardSpeakResults == null) {
								forwardIdsStringBuffer.append(forwardId);
								forwardIdsStringBuffer.append(",");
								forwardSpeakResults = new ArrayList<SpeakResult>();
								forwardSpeakResults.add(speakResult);
								forwardIds.put(forwardId, forwardSpeakResults);
							} else {
								forwardSpeakResults.add(speakResult);
							}
						} else if (forwardPersonId != 0) {
							// A shared person is filed in the same identity map as authors, so
							// identityInfos later recognises it through getForwardPersonId and
							// builds a share card.
							identitySpeakResults = identityIds.get(forwardPersonId);
							if (identitySpeakResults == null) {
								identityIdStringBuffer.append(forwardPersonId);
								identityIdStringBuffer.append(",");
								identitySpeakResults = new ArrayList<SpeakResult>();
								identitySpeakResults.add(speakResult);
								identityIds.put(forwardPersonId, identitySpeakResults);
							} else {
								identitySpeakResults.add(speakResult);
							}
						} else if (forwardCircleId != 0) {
							// A shared circle is filed in the circle map, so circleInfos later
							// recognises it through getForwardCircleId and builds a share card.
							circleSpeakResults = circleIds.get(forwardCircleId);
							if (circleSpeakResults == null) {
								circleIdStringBuffer.append(forwardCircleId);
								circleIdStringBuffer.append(",");
								circleSpeakResults = new ArrayList<SpeakResult>();
								circleSpeakResults.add(speakResult);
								circleIds.put(forwardCircleId, circleSpeakResults);
							} else {
								circleSpeakResults.add(speakResult);
							}
						}
					}
				} else {
					SpeakResult speakResult = null;
					while(it.hasNext()) {
						SpeakChildBean speakChildBean = it.next();
						speakResult = speakChildBean.getSpeak();
						// Same comment-count adjustment as in the refresh branch.
						speakResult.setCommentCount(speakResult.getCommentCount() - speakResult.getLikeCount());
						List<SpeakResult> identitySpeakResults = null;
						List<SpeakResult> circleSpeakResults = null;
						List<SpeakResult> forwardSpeakResults = null;
						int identityId = speakResult.getIdentityId();
						int circleId = speakResult.getCircleId();
						int forwardId = speakResult.getForwardId();
						identitySpeakResults = identityIds.get(identityId);
						if (identitySpeakResults == null) {
							identityIdStringBuffer.append(identityId);
							identityIdStringBuffer.append(",");
							identitySpeakResults = new ArrayList<SpeakResult>();
							identitySpeakResults.add(speakResult);
							identityIds.put(identityId, identitySpeakResults);
						} else {
							identitySpeakResults.add(speakResult);
						}
						// No zero check here, so a speak without a circle adds "0," to the circle
						// id string.
						circleSpeakResults = circleIds.get(circleId);
						if (circleSpeakResults == null) {
							circleIdStringBuffer.append(circleId);
							circleIdStringBuffer.append(",");
							circleSpeakResults = new ArrayList<SpeakResult>();
							circleSpeakResults.add(speakResult);
							circleIds.put(circleId, circleSpeakResults);
						} else {
							circleSpeakResults.add(speakResult);
						}
						if (forwardId != 0 ) {
							forwardSpeakResults = forwardIds.get(forwardId);
							if (forwardSpeakResults == null) {
								forwardIdsStringBuffer.append(forwardId);
								forwardIdsStringBuffer.append(",");
								forwardSpeakResults = new ArrayList<SpeakResult>();
								forwardSpeakResults.add(speakResult);
								forwardIds.put(forwardId, forwardSpeakResults);
							} else {
								forwardSpeakResults.add(speakResult);
							}
						}
					}
				}
				// Returns to the Handler's thread, because the HTTP chain starts from there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						getSpeakInfo(context, identityIdStringBuffer, circleIdStringBuffer, forwardIdsStringBuffer,
								identityIds, circleIds, forwardIds, dynamicIdentityCallBack, speakLists);
					}
				});
			}
		});
	}

	/**
	 * 先查询被转发的说说，再补全身份和圈子信息
	 * @param context
	 * @param identityIdStringBuffers
	 * @param circleIdStringBuffer
	 * @param forwardIdsStringBuffer
	 * @param identityIdResults
	 * @param circleIdResults
	 * @param forwardIdResults
	 * @param dynamicIdentityCallBack
	 * @param speakLists
	 */
	private void getSpeakInfo(final Context context, final StringBuffer identityIdStringBuffers,
			final StringBuffer circleIdStringBuffer, final StringBuffer forwardIdsStringBuffer,
			final Map<Integer, List<SpeakResult>> identityIdResults, final Map<Integer, List<SpeakResult>> circleIdResults,
			final Map<Integer, List<SpeakResult>> forwardIdResults, final DynamicIdentityCallBack dynamicIdentityCallBack, final List<SpeakChildBean> speakLists) {
			// When no speak forwards another, the chain skips the forwarded-speak request and goes
			// straight to identities.
			if (!forwardIdResults.isEmpty()) {
				AjaxParams params = new AjaxParams();
				// Sent with its trailing comma, e.g. "41,57,".
				params.put("ids", forwardIdsStringBuffer.toString());
				params.put("returnComment", "0");
				new BaseHttpExcutor(new BaseTask() {

					@Override
					public void onFailure(String strMsg, ProgressDialog progressDialog) {
						super.onFailure(strMsg, progressDialog);
						// On failure the chain continues without forwarded content, so the
						// identity and circle steps still run.
						identityInfos(context, identityIdStringBuffers.toString(), circleIdStringBuffer.toString(),
								identityIdResults, circleIdResults, dynamicIdentityCallBack, speakLists);
					}
					
					@Override
					public void onSuccess(String t, ProgressDialog progressDialog) throws BaseException {
						super.onSuccess(t, progressDialog);
						Log.e("SpeakChildBean", t + "");
						try {
							SpeakChildBean[] speakChildBeans = ParserUtil.getParserMapper().readValue(t, SpeakChildBean[].class);
							if (speakChildBeans != null && speakChildBeans.length > 0) {
								SpeakChildBean forwardSpeakChildBean = null;
								SpeakResult forwardSpeakResult = null;
								for (int i = 0; i < speakChildBeans.length; i++) {
									forwardSpeakChildBean = speakChildBeans[i];
									forwardSpeakResult = forwardSpeakChildBean.getSpeak();
									int identityId = forwardSpeakResult.getIdentityId();
									// Same comment-count adjustment, applied to the fetched
									// forwarded speak.
									forwardSpeakResult.setCommentCount(forwardSpeakResult.getCommentCount() - forwardSpeakResult.getLikeCount());
									int circleId = forwardSpeakResult.getCircleId();
									int forwardId = forwardSpeakResult.getForwardId();
									int forwardPersonId = forwardSpeakResult.getForwardPersonId();
									int forwardCircleId = forwardSpeakResult.getForwardCircleId();
									List<SpeakResult> circleSpeakResults = null;
									List<SpeakResult> forwardSpeakResults = null;
									List<SpeakResult> identitySpeakReslts = null;
									// The forwarded speak's own circle and share targets go into
									// the same maps and buffers. That works because the buffers
									// are turned into strings only after this loop, so the later
									// steps also fill in its names.
									if (circleId != 0) {
										circleSpeakResults = circleIdResults.get(circleId);
										if (circleSpeakResults == null) {
											circleIdStringBuffer.append(circleId);
											circleIdStringBuffer.append(",");
											circleSpeakResults = new ArrayList<SpeakResult>();
											circleSpeakResults.add(forwardSpeakResult);
											circleIdResults.put(circleId, circleSpeakResults);
										} else {
											circleSpeakResults.add(forwardSpeakResult);
										}
									}
									if (forwardId != 0) {
										forwardSpeakResults = forwardIdResults.get(forwardId);
										if (forwardSpeakResults == null) {
											forwardIdsStringBuffer.append(forwardId);
											forwardIdsStringBuffer.append(",");
											forwardSpeakResults = new ArrayList<SpeakResult>();
											forwardSpeakResults.add(forwardSpeakResult);
											forwardIdResults.put(forwardId, forwardSpeakResults);
										} else {
											forwardSpeakResults.add(forwardSpeakResult);
										}
									} else if (forwardPersonId != 0) {
										identitySpeakReslts = identityIdResults.get(forwardPersonId);
										if (identitySpeakReslts == null) {
											identityIdStringBuffers.append(forwardPersonId);
											identityIdStringBuffers.append(",");
											identitySpeakReslts = new ArrayList<SpeakResult>();
											identitySpeakReslts.add(forwardSpeakResult);
											identityIdResults.put(forwardPersonId, identitySpeakReslts);
										} else {
											identitySpeakReslts.add(forwardSpeakResult);
										}
									} else if (forwardCircleId != 0) {
										circleSpeakResults = circleIdResults.get(forwardCircleId);
										if (circleSpeakResults == null) {
											circleIdStringBuffer.append(forwardCircleId);
											circleIdStringBuffer.append(",");
											circleSpeakResults = new ArrayList<SpeakResult>();
											circleSpeakResults.add(forwardSpeakResult);
											circleIdResults.put(forwardCircleId, circleSpeakResults);
										} else {
											circleSpeakResults.add(forwardSpeakResult);
										}
									}
									// Links this forwarded speak to every listed speak that
									// forwarded it, keyed by its speakId. For example, if speaks 3
									// and 4 forward speak 41 by identity 9, both get 41 as
									// forwardSpeak and fromIdentityId 9, and both are filed under
									// 9 so identityInfos can set fromIdentityName.
									List<SpeakResult> forwardResults = forwardIdResults.get(forwardSpeakResult.getSpeakId());
									if (forwardResults != null && !forwardResults.isEmpty()) {
										Iterator<SpeakResult> it = forwardResults.iterator();
										while(it.hasNext()) {
											SpeakResult speakResult = it.next();
											speakResult.setForwardSpeak(forwardSpeakResult);
											speakResult.setFromIdentityId(identityId);
											List<SpeakResult> identityResults = identityIdResults.get(identityId);
											if (identityResults == null) {
												identityIdStringBuffers.append(identityId);
												identityIdStringBuffers.append(",");
												identityResults = new ArrayList<SpeakResult>();
												identityResults.add(speakResult);
												identityIdResults.put(identityId, identityResults);
											} else {
												identityResults.add(speakResult);
											}
										}
									}
								}
							}
							// The strings are built here, so they include the ids added while
							// reading the forwarded speaks.
							identityInfos(context, identityIdStringBuffers.toString(), circleIdStringBuffer.toString(),
									identityIdResults, circleIdResults, dynamicIdentityCallBack, speakLists);
						} catch (Exception e) {
							e.printStackTrace();
							throw new BaseException(e);
						}
					}
				}).exutorForGet(context, UrlConfig.getUrlPath(UrlConfig.SPEAK_LIST_SHOW2), params);
			} else {
				// No forwarded speaks, so the buffers are used as the grouping step left them.
				identityInfos(context, identityIdStringBuffers.toString(), circleIdStringBuffer.toString(),
						identityIdResults, circleIdResults, dynamicIdentityCallBack, speakLists);
			}
	}
	
	private void identityInfos(final Context context, String identityIds, final String circleIds, final Map<Integer, List<SpeakResult>> identityResults,
							   final Map<Integer, List<SpeakResult>> circleResults, final DynamicIdentityCallBack dynamicIdentityCallBack, final List<SpeakChildBean> speakLists)  {
		AjaxParams params = new AjaxParams();
		// POSTs the comma-joined identity ids; on failure the chain moves on to the circle step
		// with no identity data filled.
		params.put("identityIds", identityIds);
		new BaseHttpExcutor(new BaseTask() {

			@Override
			public void onFailure(String strMsg, ProgressDialog progressDialog) {
				super.onFailure(strMsg, progressDialog);
				circleInfos(context, circleIds, circleResults, dynamicIdentityCallBack, speakLists);
			}
			
			@Override
			public void onSuccess(String t, ProgressDialog progressDialog) throws BaseException {
				super.onSuccess(t, progressDialog);
				Log.e("IdentityInfo", t + ",");
				try {
					IdentityInfo[] identityInfos = ParserUtil.getParserMapper().readValue(t, IdentityInfo[].class);
					IdentityInfo identityInfo = null;
					int identityId = 0;
					List<SpeakResult> identityResults2 = null;
					SpeakResult identitySpeakResult = null;
					// Each returned identity is matched against the speaks filed under its id. The
					// three checks below are independent, since a speak can be filed under an id
					// as author, as source of a forward, or as a shared person.
					for (int i = 0; i < identityInfos.length; i++) {
						identityInfo = identityInfos[i];
						identityId = identityInfo.getIdentityId();
						identityResults2 = identityResults.get(identityId);
						if (identityResults2 != null && !identityResults2.isEmpty()) {
							Iterator<SpeakResult> it = identityResults2.iterator();
							while(it.hasNext()) {
								identitySpeakResult = it.next();
								// Author match: copies the display name and logo onto the speak.
								if (identitySpeakResult.getIdentityId() == identityId) {
									identitySpeakResult.setIdentityName(identityInfo.getDisplayName());
									identitySpeakResult.setIdentityLogo(identityInfo.getMyLogo());
								}
								// Set by getSpeakInfo for speaks that forward another speak; names
								// the forwarded speak's author.
								if (identitySpeakResult.getFromIdentityId() == identityId) {
									identitySpeakResult.setFromIdentityName(identityInfo.getDisplayName());
								}
								// Person share: builds a stand-alone card that becomes
								// forwardSpeak. It copies type and dynamic type, formats the
								// localized share text with the display name, and uses the logo as
								// the only image.
								if (identitySpeakResult.getForwardPersonId() == identityId) {
									SpeakResult forwardIdentitySpeakResult = new SpeakResult();
									forwardIdentitySpeakResult.setType(identitySpeakResult.getType());
									forwardIdentitySpeakResult.setDynamicTypeId(identitySpeakResult.getDynamicTypeId());
									forwardIdentitySpeakResult.setFromIdentityName(identityInfo.getDisplayName());
									forwardIdentitySpeakResult.setContent(String.format(MingxinpianApp.getLocalization().getLanguage("dynamic_share_identity_content"), identityInfo.getDisplayName()));
									List<String> imgUrls = new ArrayList<String>();
									imgUrls.add(identityInfo.getMyLogo());
									forwardIdentitySpeakResult.setImageUrls(imgUrls);
									identitySpeakResult.setForwardSpeak(forwardIdentitySpeakResult);
								}
							}
						}
					}
					// Circle step runs only after every returned identity has been applied, and
					// only if parsing succeeded.
					circleInfos(context, circleIds, circleResults, dynamicIdentityCallBack, speakLists);
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
			}
		}).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.IDENTITY_INFO), params);
	}
	
	private void circleInfos(final Context context, String circleIds, final Map<Integer, List<SpeakResult>> circleResults, 
							 final DynamicIdentityCallBack dynamicIdentityCallBack, final List<SpeakChildBean> speakLists) {
		AjaxParams params = new AjaxParams();
		// POSTs the comma-joined circle ids; on failure notifyData still fires with whatever the
		// earlier steps filled.
		params.put("ids", circleIds);
		new BaseHttpExcutor(new BaseTask() {

			@Override
			public void onFailure(String strMsg, ProgressDialog progressDialog) {
				super.onFailure(strMsg, progressDialog);
				if (dynamicIdentityCallBack != null) {
					dynamicIdentityCallBack.notifyData(speakLists);
				}
			}
			
			@Override
			public void onSuccess(String t, ProgressDialog progressDialog) throws BaseException {
				super.onSuccess(t, progressDialog);
				try {
					CircleEntity[] circleEntities = ParserUtil.getParserMapper().readValue(t, CircleEntity[].class);
					CircleEntity circleEntity = null;
					int circleId = 0;
					List<SpeakResult> circleResults2 = null;
					SpeakResult circleSpeakResult = null;
					// Each returned circle is matched against the speaks filed under its id, as
					// the author's circle, a shared circle, or both.
					for (int i = 0; i < circleEntities.length; i++) {
						circleEntity = circleEntities[i];
						circleId = circleEntity.getId();
						circleResults2 = circleResults.get(circleId);
						if (circleResults2 != null && !circleResults2.isEmpty()) {
							Iterator<SpeakResult> it = circleResults2.iterator();
							while(it.hasNext()) {
								circleSpeakResult = it.next();
								if (circleSpeakResult.getCircleId() == circleId) {
									// The speak's own circle gets its name from getNatural_name.
									circleSpeakResult.setCircleName(circleEntity.getNatural_name());
								}
								if (circleSpeakResult.getForwardCircleId() == circleId) {
									// Circle share: builds a card like the person share card, with
									// the localized circle text and the circle logo as the only
									// image, and sets it as forwardSpeak.
									SpeakResult forwardCircleSpeakResult = new SpeakResult(); 
									forwardCircleSpeakResult.setType(circleSpeakResult.getType());
									forwardCircleSpeakResult.setDynamicTypeId(circleSpeakResult.getDynamicTypeId());
									forwardCircleSpeakResult.setContent(String.format(MingxinpianApp.getLocalization().getLanguage("dynamic_share_circle_content"), circleEntity.getNatural_name()));
									List<String> imgUrls = new ArrayList<String>();
									imgUrls.add(circleEntity.getLogo());
									forwardCircleSpeakResult.setImageUrls(imgUrls);
									circleSpeakResult.setForwardSpeak(forwardCircleSpeakResult);
								}
							}
						}
					}
					// End of the chain on success: the caller receives the same list it passed in,
					// now filled.
					if (dynamicIdentityCallBack != null) {
						dynamicIdentityCallBack.notifyData(speakLists);
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
				
			}
			
		}).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CIRCLE_SHOW), params);
	}
	/**
	 * 发送分享
	 * @param context
	 * @param circleId
	 * @param identity
	 * @param content
	 */
	public void sendDynamic(final Context context , final int speakId, final int sharePersonId, final int shareCircleId, final int circleId, final int identity, final String content) {
		// Without a circle, the given identity is sent directly. With a circle, the identity is
		// resolved for that circle first, and the identity argument is not used.
		if (circleId == 0) {
			AjaxParams ajaxParams = new AjaxParams();
			ajaxParams.put("content", content);
			ajaxParams.put("identityId", String.valueOf(identity));
			// At most one share target is sent, in the order forwarded speak, then person, then
			// circle; when all three are 0, only content and identity are posted.
			if (speakId != 0) {
				ajaxParams.put("forwardId", String.valueOf(speakId));
			} else if (sharePersonId != 0) {
				Annotations annotations = new Annotations();
				annotations.setPerson(new AnnotationsIdBean(String.valueOf(sharePersonId)));
				// Person and circle shares both go through JsonUtil.personJson; they differ only
				// in which field of Annotations is set.
				ajaxParams.put("annotations", JsonUtil.personJson(annotations));
			} else if (shareCircleId != 0) {
				Annotations annotations = new Annotations();
				annotations.setCircle(new AnnotationsIdBean(String.valueOf(shareCircleId)));
				ajaxParams.put("annotations", JsonUtil.personJson(annotations));
			}
			// Only success is handled here; on success the created speak is wrapped and broadcast
			// so every listener can add it to its list.
			BaseTask task=new BaseTask(){
				@Override
				public void onSuccess(String t, final ProgressDialog progress) throws BaseException {
					super.onSuccess(t, progress);
					try {
						SpeakResult newSpeakResult = ParserUtil.getParserMapper().readValue(t, SpeakResult.class);
						if (newSpeakResult != null) {
							SpeakChildBean speakChildBean = new SpeakChildBean();
							speakChildBean.setSpeak(newSpeakResult);
							DynamicManager.addDynamicSpeak(speakChildBean);
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw new BaseException(e);
					}
				}
			};
			// POST showing the localized "processing" text, with no existing dialog passed in.
			new BaseHttpExcutor(task, MingxinpianApp.getLocalization().getLanguage("processing"), null, true).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.SPEAK_NEW), ajaxParams);
		} else {
			// Lookup without a dialog; on a cache hit the callback below runs synchronously inside
			// this call.
			getInstance().setIdentityByCircleId(context, circleId, new IdentityCallback() {
				@Override
				public void identity(ProgressDialog progressDialog, IdentityInfo identityInfo) {
					// 身份查询失败时回调为空
					if (identityInfo == null) {
						// Nothing is posted when the identity lookup fails.
						return;
					}
					AjaxParams ajaxParams = new AjaxParams();
					ajaxParams.put("content", content);
					ajaxParams.put("circleId", String.valueOf(circleId));
					// Uses the identity resolved for the circle rather than the identity argument.
					ajaxParams.put("identityId", String.valueOf(identityInfo.getIdentityId()));
					if (speakId != 0) {
						ajaxParams.put("forwardId", String.valueOf(speakId));
					} else if (sharePersonId != 0) {
						Annotations annotations = new Annotations();
						annotations.setPerson(new AnnotationsIdBean(String.valueOf(sharePersonId)));
						ajaxParams.put("annotations", JsonUtil.personJson(annotations));
					} else if (shareCircleId != 0) {
						Annotations annotations = new Annotations();
						annotations.setCircle(new AnnotationsIdBean(String.valueOf(shareCircleId)));
						ajaxParams.put("annotations", JsonUtil.personJson(annotations));
					}
					// Same success handling as in the no-circle branch: the created speak is
					// broadcast to all listeners.
					BaseTask task=new BaseTask(){
						@Override
						public void onSuccess(String t, final ProgressDialog progress) throws BaseException {
							super.onSuccess(t, progress);
							try {
								SpeakResult newSpeakResult = ParserUtil.getParserMapper().readValue(t, SpeakResult.class);
								if (newSpeakResult != null) {
									SpeakChildBean speakChildBean = new SpeakChildBean();
									speakChildBean.setSpeak(newSpeakResult);
									DynamicManager.addDynamicSpeak(speakChildBean);
								}
							} catch (Exception e) {
								e.printStackTrace();
								throw new BaseException(e);
							}
							
						}
					};
					// Reuses the dialog handed to the callback, which is null when the identity
					// came from the cache.
					new BaseHttpExcutor(task, MingxinpianApp.getLocalization().getLanguage("processing"), progressDialog, true).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.SPEAK_NEW), ajaxParams);
				}
			}, null, false);
		}
	}
}
