/*
 * Shows the paged post list of one circle, keeping the loaded items in speakDatas, which the
 * adapter reads directly. Pull-down, pull-up and outside refresh requests all reach initData. For
 * the circle whose id equals UrlConfig.getFeedbackCircleId(), initData first fetches circle info
 * and, if the user is not involved, checks in with the first identity before loading. Each loaded
 * page passes through DynamicManager to attach identity data before it is merged in. The activity
 * registers with MessageModel and DynamicManager in onCreate and unregisters in onDestroy; between
 * those calls, deletes, likes, comments and new posts reported from elsewhere patch the list or
 * start a refresh.
 */
package com.renrato.android.dynamic.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseExcutor;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.adapter.DynamicMainAdapter;
import com.renrato.android.dynamic.listener.DynamicCmmentListener;
import com.renrato.android.dynamic.listener.MessageReceiver;
import com.renrato.android.dynamic.moble.DynamicManager;
import com.renrato.android.dynamic.req.SpeakBean;
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.android.dynamic.req.SpeakResult;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.group.view.ScrollOverListView;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.message.entity.MessageEntityInfo;
import com.renrato.android.message.model.MessageModel;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.ResourceUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * 圈子动态
 */
public class CircleDynamicActivity extends BaseActivity implements MessageReceiver,
		ScrollOverListView.OnPullDownListener, DynamicManager.AddDynamicListener {

	private ScrollOverListView informationListView;
	private RelativeLayout emptyLayout;
	private List<MessageEntityInfo> messageInfoLists = new ArrayList<MessageEntityInfo>();
	private DynamicMainAdapter adapter;
	/**
	 * Both right-button labels set in ensureUi use this listener. It reads circleId and openType
	 * when clicked, so it relies on onCreate having filled them from the Intent.
	 */
	private View.OnClickListener onAddDynamicListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SendDynamicActivity.startActivity(context, circleId, openType);
		}
	};
	private int circleId;
	private OpenType openType;
	/**
	 * Index sent as pageIndex by the next onMore. A refresh sends 0 and then resets this to 1, and
	 * each successful more-load adds one. For example, a refresh followed by two loads sends 0, 1
	 * and 2 and leaves page at 3. It also advances on an empty page, as long as the response
	 * parsed to a non-null bean.
	 */
	private int page = 1;
	/**
	 * The adapter holds this exact list, so it is only changed in place (clear, addAll, remove)
	 * and then redrawn through initAdapter. Replacing the reference would leave the adapter
	 * showing the old list.
	 */
	private List<SpeakChildBean> speakDatas = new ArrayList<SpeakChildBean>();

	private String circleName;

	/**
	 * 打开圈子动态
	 * 
	 * @param context 跳转源context
	 * @param circleId 圈子id
	 * @param circleName 圈子名称
	 * @param openType normal圈子 feedback意见反馈圈子
	 */
	public static void setActivity(Context context, int circleId, String circleName, OpenType openType) {
		// The Intent carries circleId, circleName and openType as extras, so each instance keeps
		// its own values.
		Intent intent = new Intent(context, CircleDynamicActivity.class);
		intent.putExtra("circleId", circleId);
		intent.putExtra("circleName", circleName);
		intent.putExtra("openType", openType);
		context.startActivity(intent);
	}

	/**
	 * 圈子类型
	 */
	public static enum OpenType {
		normal, feedback
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_dynamic_layout;
	}

	@Override
	protected String getActivityTitle() {
		// Normal circles show circleName, or the localized default when the name is empty. Any
		// other openType, including a null one, shows the feedback title.
		return openType == OpenType.normal ? TextUtils.isEmpty(circleName) ? localization
				.getLanguage("circle_dynamic_title") : circleName
				: localization.getLanguage("feedback_circle_dynamic_title");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// circleId falls back to 0 when the extra is missing. All three values are read before
		// super.onCreate, so getActivityTitle and ensureUi see them if the base setup calls them.
		circleId = getIntent().getIntExtra("circleId", 0);
		circleName = getIntent().getStringExtra("circleName");
		openType = (OpenType) getIntent().getSerializableExtra("openType");
		super.onCreate(savedInstanceState);
		MessageModel.addMessageReceiver(this);
		DynamicManager.addDynamic(this);
		// The identity ids are initialised in the background first. Only then does onPostExecute
		// build the adapter and start the first load. onRefresh runs only if canRefleash is true
		// after refresh(), and the flag is cleared before the call, the same guard used by
		// addDynamic and receiverDynamic.
		new BaseExcutor(new BaseTask() {
			@Override
			public void doTask() {
				super.doTask();
				DynamicManager.getInstance().initAllIdentityId();
			}

			@Override
			public void onPostExecute() {
				super.onPostExecute();
				initAdapter(false);
				informationListView.refresh();
				if (informationListView.canRefleash) {
					informationListView.canRefleash = false;
					onRefresh();
				}
			}

		}).exutor();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the managers from calling back into this destroyed activity.
		MessageModel.removeMessageReceiver(this);
		DynamicManager.removeDynamic(this);
	}

	/**
	 * Runs on the UI thread, so background callbacks can call it. The first call creates the
	 * adapter over speakDatas, and later calls only notify it. The empty view is toggled only when
	 * isRefresh is true; the initial call from onCreate passes false and leaves it as laid out.
	 */
	public void initAdapter(final boolean isRefresh) {
		CircleDynamicActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter == null) {
					adapter = new DynamicMainAdapter(context, speakDatas, new ShareListener(
							localization, ShareListener.ShareType.message, informationListView),
							new DynamicCmmentListener.DynamicCommentCallBack() {
								@Override
								public void selectPositon(int position) {
									// setSelection counts header rows, so the header count is
									// added. For example, with one header, item position 3 selects
									// row 4.
									informationListView
											.setSelection(informationListView.getHeaderViewsCount()
													+ position);
								}
							}, true);
					informationListView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}

				if (isRefresh) {
					if (adapter.getCount() > 0) {
						emptyLayout.setVisibility(View.GONE);
					} else {
						emptyLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * 实例化控件
	 * 
	 * @throws BaseException
	 */
	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setLeftActionVisible(true);
		if (openType == OpenType.normal) {
			// Both labels are fixed strings, and both buttons open SendDynamicActivity through the
			// same listener.
			setRightButtonAction("发动态", onAddDynamicListener);
		} else {
			setRightButtonAction("说意见", onAddDynamicListener);
		}
		setRightActionVisible(true);
		emptyLayout = (RelativeLayout) findViewById(android.R.id.empty);
		TextView emptyContent = (TextView) findViewById(R.id.empty_content);
		emptyContent.setText(ResourceUtil.getString(R.string.circle_dynamic_info_is_empty));
		informationListView = (ScrollOverListView) findViewById(R.id.circle_main_listview);
		informationListView.showRefresh = true;
		// canRefleash starts false, so the first load is decided by the guard in onCreate's
		// onPostExecute.
		informationListView.canRefleash = false;
		informationListView.hideLoadView = false;
		informationListView.setOnPullDownListener(this);
	}

	/*
	 * 刷新动态
	 */
	@Override
	public void refreshDynamic() {
		onRefresh();
	}

	@Override
	public void onRefresh() {
		initData(true);
	}

	@Override
	public void onMore() {
		initData(false);
	}

	/**
	 * 初始化数据
	 */
	public void initData(final boolean isRefresh) {
		// Only the feedback circle goes through the membership check; every other circle loads its
		// posts directly.
		if (UrlConfig.getFeedbackCircleId() == circleId) {
			AjaxParams ajaxParams = new AjaxParams();
			ajaxParams.put("id", String.valueOf(circleId));
			new BaseHttpExcutor(new BaseTask() {
				@Override
				public void onFailure(String strMsg, ProgressDialog progressDialog) {
					super.onFailure(strMsg, progressDialog);
					if (isRefresh) {
						informationListView.onRefreshComplete();
					} else {
						informationListView.onLoadComplete();
					}
				}

				@Override
				public void onSuccess(String result, ProgressDialog progressDialog)
						throws BaseException {
					super.onSuccess(result, progressDialog);
					ObjectMapper mapper = ParserUtil.getParserMapper();
					try {
						CircleEntity circleEntity = mapper.readValue(result, CircleEntity.class);
						// A null circleEntity ends the callback with no load and no completion
						// call on the list view.
						if (circleEntity != null) {
							// When getInvolved() is 1, posts load at once. Otherwise the user is
							// checked into the circle with the first stored identity before
							// loading.
							if (circleEntity.getInvolved() == 1) {
								getCricleDynamic(isRefresh);
							} else {
								List<IdentityInfo> identityInfos = MingxinpianApp
										.getUserIdentityProvider().getIdentities();
								// With no identities there is nothing to check in with, so only
								// the refresh or load indicator is ended.
								if (identityInfos == null || identityInfos.isEmpty()) {
									if (isRefresh) {
										informationListView.onRefreshComplete();
									} else {
										informationListView.onLoadComplete();
									}
								} else {
									AjaxParams ajaxParams = new AjaxParams();
									ajaxParams.put("id", String.valueOf(circleId));
									ajaxParams.put("identity_id", String.valueOf(identityInfos
											.get(0).getIdentityId()));
									new BaseHttpExcutor(new BaseTask() {
										@Override
										public void onFailure(String strMsg,
												ProgressDialog progressDialog) {
											super.onFailure(strMsg, progressDialog);
											if (isRefresh) {
												informationListView.onRefreshComplete();
											} else {
												informationListView.onLoadComplete();
											}
										}

										@Override
										public void onSuccess(String result,
												ProgressDialog progressDialog)
												throws BaseException {
											super.onSuccess(result, progressDialog);
											try {
												JSONObject jsonObject = new JSONObject(result);
												String msg = jsonObject.getString("msg");
												// Posts load only when msg is exactly "success"; any
												// other value just ends the indicator.
												if ("success".equals(msg)) {
													getCricleDynamic(isRefresh);
												} else {
													if (isRefresh) {
														informationListView.onRefreshComplete();
													} else {
														informationListView.onLoadComplete();
													}
												}
											} catch (Exception e) {
												e.printStackTrace();
												// Parse failures are rethrown as BaseException to
												// the executor.
												throw new BaseException(e);
											}
										}
									}).exutorForPost(context,
											UrlConfig.getUrlPath(UrlConfig.CHECKIN_CIRCLE),
											ajaxParams);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw new BaseException(e);
					}
				}
			}).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CIRCLE_INFO), ajaxParams);
		} else {
			getCricleDynamic(isRefresh);
		}
	}

	/**
	 * Requests pages of 20 items of type 1 for this circle. A refresh always asks for page 0,
	 * whatever the value of page.
	 */
	private void getCricleDynamic(final boolean isRefresh) {
		AjaxParams params = new AjaxParams();
		if (isRefresh) {
			params.put("pageIndex", "0");
		} else {
			params.put("pageIndex", String.valueOf(page));
		}
		params.put("type", String.valueOf(1));
		params.put("pageCount", String.valueOf(20));
		params.put("circleId", String.valueOf(circleId));
		new BaseHttpExcutor(new BaseTask() {
			@Override
			public void onFailure(String strMsg, ProgressDialog progressDialog) {
				super.onFailure(strMsg, progressDialog);
				// The failure path still calls initAdapter(true), so the empty view matches
				// whatever list is already held.
				initAdapter(true);
				if (isRefresh) {
					informationListView.onRefreshComplete();
				} else {
					informationListView.onLoadComplete();
				}
			}

			@Override
			public void onSuccess(String result, ProgressDialog progressDialog) throws BaseException {
				super.onSuccess(result, progressDialog);
				try {
					ObjectMapper mapper = ParserUtil.getParserMapper();
					SpeakBean speakResult = mapper.readValue(result, SpeakBean.class);
					// page is updated before the data is checked, so an empty or short page still
					// advances it.
					if (speakResult != null) {
						if (isRefresh) {
							page = 1;
						} else {
							page++;
						}
						final List<SpeakChildBean> speakLists = speakResult.getData();
						// An empty page on refresh clears the list, invalidating the adapter
						// first. In every empty case pull-up loading is switched off, because
						// there is nothing further to fetch.
						if (speakLists == null || speakLists.isEmpty()) {
							if (isRefresh) {
								if (adapter != null) {
									adapter.notifyDataSetInvalidated();
								}
								speakDatas.clear();
							}
							initAdapter(true);
							if (isRefresh) {
								informationListView.onRefreshComplete();
							} else {
								informationListView.onLoadComplete();
							}
							informationListView.setmEnablePullLoad(false);
						} else {
							// DynamicManager attaches identity data and hands the list back
							// through notifyData. That parameter shadows the outer speakLists.
							DynamicManager.getInstance().getDynamicIndetityEntity(context,
									speakLists, isRefresh, new DynamicManager.DynamicIdentityCallBack() {
										@Override
										public void notifyData(List<SpeakChildBean> speakLists) {
											if (isRefresh) {
												if (adapter != null) {
													adapter.notifyDataSetInvalidated();
												}
												speakDatas.clear();
											}
											speakDatas.addAll(speakLists);
											Log.e("试试", "sss");
											initAdapter(true);
											// Any page shorter than 20 is treated as the last one
											// and disables pull-up loading. For example, pages of
											// 20 then 7 stop after the second page. If the last
											// page holds exactly 20, one more request returns
											// empty and the empty branch disables loading.
											if (20 != speakLists.size()) {
												if (isRefresh) {
													informationListView.onRefreshComplete();
												} else {
													informationListView.onLoadComplete();
												}
												informationListView.setmEnablePullLoad(false);
											} else {
												informationListView.setmEnablePullLoad(true);
												if (isRefresh) {
													informationListView.onRefreshComplete();
												} else {
													informationListView.onLoadComplete();
												}
											}
										}
									});
						}
					} else {
						// A null parse result shows a connection-error toast and ends the
						// indicator; the current list is left as it is.
						initAdapter(true);
						WidgetUtil.ToastMessage(context, R.string.connection_error);
						if (isRefresh) {
							informationListView.onRefreshComplete();
						} else {
							informationListView.onLoadComplete();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
			}
		}).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.COMPANY_IN_RUMOR), params);
	}

	@Override
	public void deleteDynamic(boolean isMyIdentity, final SpeakChildBean speakChildBean) {
		new BaseExcutor(new BaseTask() {
			@Override
			public void onPostExecute() {
				super.onPostExecute();
				// Matching is by speakId, and the loop stops at the first match, so at most one
				// entry is removed. The list is redrawn either way.
				if (speakDatas != null && !speakDatas.isEmpty()) {
					for (Iterator<SpeakChildBean> iterator = speakDatas.iterator(); iterator
							.hasNext();) {
						SpeakChildBean speakChildBean2 = iterator.next();
						if (speakChildBean2.getSpeak().getSpeakId() == speakChildBean.getSpeak()
								.getSpeakId()) {
							iterator.remove();
							break;
						}
					}
					initAdapter(true);
				} else {
					initAdapter(true);
				}
			}
		}).exutor();
	}

	@Override
	public void priaseDynamic(final SpeakChildBean speakChildBean) {
		// contains relies on SpeakChildBean.equals. When the passed object is found, the list
		// already holds it and only a redraw is needed. Otherwise the like flag and like count are
		// copied onto the entry with the same speakId.
		if (!speakDatas.contains(speakChildBean)) {
			new BaseExcutor(new BaseTask() {
				@Override
				public void onPostExecute() {
					super.onPostExecute();
					if (speakDatas != null && !speakDatas.isEmpty()) {
						for (Iterator<SpeakChildBean> iterator = speakDatas.iterator(); iterator
								.hasNext();) {
							SpeakChildBean localSpeakChild = iterator.next();
							SpeakResult speakResult = localSpeakChild.getSpeak();
							if (speakResult.getSpeakId() == speakChildBean.getSpeak().getSpeakId()) {
								speakResult.setiHaveLike(speakChildBean.getSpeak().getiHaveLike());
								speakResult.setLikeCount(speakChildBean.getSpeak().getLikeCount());
								break;
							}
						}
						initAdapter(true);
					} else {
						initAdapter(true);
					}
				}
			}).exutor();
		} else {
			initAdapter(true);
		}
	}

	@Override
	public void commentDynamic(final SpeakChildBean speakChildBean) {
		// Follows the same rule as priaseDynamic, but copies the comment count and the comment
		// list onto the matching entry.
		if (!speakDatas.contains(speakChildBean)) {
			new BaseExcutor(new BaseTask() {
				@Override
				public void onPostExecute() {
					super.onPostExecute();
					if (speakDatas != null && !speakDatas.isEmpty()) {
						for (Iterator<SpeakChildBean> iterator = speakDatas.iterator(); iterator
								.hasNext();) {
							SpeakChildBean localSpeakChild = iterator.next();
							SpeakResult speakResult = localSpeakChild.getSpeak();
							if (speakResult.getSpeakId() == speakChildBean.getSpeak().getSpeakId()) {
								speakResult.setCommentCount(speakChildBean.getSpeak()
										.getCommentCount());
								localSpeakChild.setCommentInfos(speakChildBean.getCommentInfos());
								break;
							}
						}
						initAdapter(true);
					} else {
						initAdapter(true);
					}
				}
			}).exutor();
		} else {
			initAdapter(true);
		}
	}

	/*
	 * 新增动态
	 */
	@Override
	public void addDynamic(SpeakChildBean speakChildBean) {
		// Only a post for this circle starts a refresh, behind the same canRefleash guard as
		// onCreate.
		if (circleId == speakChildBean.getSpeak().getCircleId()) {
			informationListView.refresh();
			if (informationListView.canRefleash) {
				informationListView.canRefleash = false;
				onRefresh();
			}
		}
	}

	@Override
	public void receiverDynamic(String mCircleId) {
		// The id is compared as a decimal string. For example, circleId 12 matches "12" but not
		// "012".
		if (String.valueOf(circleId).equals(mCircleId)) {
			informationListView.refresh();
			if (informationListView.canRefleash) {
				informationListView.canRefleash = false;
				onRefresh();
			}
		}
	}

}
