/*
 * Lists the current user's stored messages, newest date first, and keeps the list current by
 * registering with MessageModel as a MessageManager from onCreate until onDestroy. onRefresh runs
 * in a busy task and makes sure a type-5 entry with contentId 1 exists for this user. It builds
 * that entry from a locally stored identity with userId 1 or, failing that, from a POST to the
 * identity endpoint, and then loads the list. initAdapter builds the adapter once over
 * messageInfoLists and afterwards only notifies it while toggling the empty layout. Both receiver
 * callbacks change that list on the UI thread and then call initAdapter.
 */
package com.renrato.android.message.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.message.MessageManager;
import com.renrato.android.message.adapter.InformationMainAdapter;
import com.renrato.android.message.entity.MessageEntityInfo;
import com.renrato.android.message.listener.MessageInfoLongListener;
import com.renrato.android.message.model.MessageModel;
import com.renrato.android.task.BaseBusyTask;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.zxing.capture.CaptureTwoDissmissActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * @ClassName: InformationActivity
 * @Description: 消息首页
 * 
 */
public class InformationActivity extends BaseActivity implements MessageManager {

	private InformationMainAdapter informationMainAdapter;

	private RelativeLayout emptyLayout;
	private ListView informationListView;
	/**
	 * Shared by onRefresh, the adapter and both receiver callbacks. The adapter is built over this
	 * same instance, so it must be changed in place and never replaced.
	 */
	private List<MessageEntityInfo> messageInfoLists = new ArrayList<MessageEntityInfo>();

	@Override
	protected int getLayout() {
		return R.layout.activity_information;
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("square");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onRefresh();
		MessageModel.getInstance().addMessageManager(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MessageModel.getInstance().removeMessageManager(this);
	}

	/**
	 * 刷新
	 */
	private void onRefresh() {
		new BaseBusyTask<Context>(context, localization.getLanguage("waiting")) {
			private MessageEntityInfo messageInfo;

			@Override
			protected void onExecute() throws BaseException {
				try {
					// Looks for the type-5 entry with contentId 1 for the current user. The
					// message list below is loaded only when this entry exists or is created
					// synchronously.
					messageInfo = MingxinpianApp.dbUtils
							.findFirst(MessageEntityInfo.class, WhereBuilder
									.b("type", "=", 5)
									.and("contentId", "=", 1)
									.and("currentUserId", "=",
											PreferencesUtil.getMyId()));
					if (messageInfo == null) {
						IdentityInfo identityInfo = MingxinpianApp.dbUtils
								.findFirst(IdentityInfo.class, WhereBuilder.b(
										"userId", "=", 1));
						// The local identity is found, so the entry is built from it, marked read,
						// given a random UUID as messageId and saved at once, which lets the list
						// query below include it.
						if (identityInfo != null) {
							messageInfo = new MessageEntityInfo();
							messageInfo.setContent("");
							messageInfo.setContentId(String.valueOf(1));
							messageInfo.setType(5);
							messageInfo.setName(identityInfo.getDisplayName());
							messageInfo.setLogo(identityInfo.getMyLogo());
							messageInfo.setRead(true);
							messageInfo
									.setCurrentUserId(PreferencesUtil.getMyId());
							messageInfo.setMessageId(UUID.randomUUID()
									.toString());
							MingxinpianApp.dbUtils.save(messageInfo);
						} else {
							// No local identity is found, so the request runs asynchronously and
							// the task's messageInfo stays null for this pass. The list is then
							// not loaded and onExecuteOk skips initAdapter. The callback declares
							// its own local messageInfo, saves the fetched identity and the new
							// entry, and hands the entry to MessageModel.receiverManager.
							AjaxParams params = new AjaxParams();
							params.put("id", String.valueOf(1));
							new BaseHttpExcutor(new BaseTask() {
								@Override
								public void onSuccess(String result,
										ProgressDialog dialog)
										throws BaseException {
									super.onSuccess(result, dialog);
									ObjectMapper objectMapper = ParserUtil
											.getParserMapper();
									try {
										// Only the first element of the returned array is used; an
										// empty array throws and is rethrown as BaseException.
										IdentityInfo info = objectMapper
												.readValue(result,
														IdentityInfo[].class)[0];

										MingxinpianApp.dbUtils.save(info);

										MessageEntityInfo messageInfo = new MessageEntityInfo();
										messageInfo.setContent("");
										messageInfo
												.setContentId(String.valueOf(1));
										messageInfo.setType(5);
										messageInfo.setName(info
												.getDisplayName());
										messageInfo.setLogo(info.getMyLogo());
										messageInfo.setRead(true);
										messageInfo
												.setCurrentUserId(PreferencesUtil
														.getMyId());
										messageInfo.setMessageId(UUID
												.randomUUID().toString());
										MingxinpianApp.dbUtils
												.save(messageInfo);
										MessageModel.getInstance()
												.receiverManager(context,
														messageInfo, null);
									} catch (Exception e) {
										e.printStackTrace();
										throw new BaseException(e);
									}
								}
							}).exutorForPost(
									context,
									UrlConfig
											.getUrlPath(UrlConfig.IDENTITY_INFO),
									params);
						}
					}
					if (messageInfo != null) {
						List<MessageEntityInfo> messageInfos = MingxinpianApp.dbUtils
								.findAll(Selector
										.from(MessageEntityInfo.class)
										.where("currentUserId",
												"=",
												PreferencesUtil.getMyId())
										.orderBy("date", true));
						if (messageInfos != null) {
							// Appends instead of replacing; onRefresh is only called from
							// onCreate, so the list starts empty here.
							messageInfoLists.addAll(messageInfos);
						}
					}
				} catch (DbException e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
			}

			@Override
			protected void onExecuteOk() {

				super.onExecuteOk();
				if (messageInfo != null) {
					initAdapter();
				}

			}

		}.execute();

	}

	/**
	 * Needs emptyLayout and informationListView from ensureUi. With items, the adapter is created
	 * on the first call and only notified on later calls. With no items, the empty layout is shown
	 * and an existing adapter is not notified.
	 */
	public void initAdapter() {

		if (!messageInfoLists.isEmpty()) {
			emptyLayout.setVisibility(View.GONE);
			if (null == informationMainAdapter) {
				informationMainAdapter = new InformationMainAdapter(this,
						messageInfoLists, new MessageInfoLongListener(
								new MessageInfoLongListener.DeleteMessageInfo() {

									@Override
									public void delete(
											MessageEntityInfo messageInfo) {
										// Removes by equals from the shared list, then reruns
										// initAdapter so the view and empty state follow.
										messageInfoLists.remove(messageInfo);
										initAdapter();
									}
								}));
				informationListView.setAdapter(informationMainAdapter);
			} else {
				informationMainAdapter.notifyDataSetChanged();
			}
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		setLeftActionVisible(false);
		setRightButtonAction("扫一扫", cleanOnClickListener);
		setRightActionVisible(true);
		emptyLayout = (RelativeLayout) findViewById(android.R.id.empty);
		informationListView = (ListView) findViewById(R.id.circle_main_listview);
	}

	@Override
	public void receiver(final MessageEntityInfo messageInfo) {

		// Null messages are ignored; the list is changed on the UI thread, where the adapter reads
		// it.
		if (null != messageInfo) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (null != informationMainAdapter) {
						informationMainAdapter.notifyDataSetInvalidated();
					}

					// A type-5 message replaces an entry: the first entry with the same contentId
					// is removed before the new one goes on top. E.g. contentIds [1, 7] and an
					// incoming type-5 message with contentId 7 give [7 (new), 1]. Other types are
					// inserted at the top, so duplicates can remain.
					if (5 == messageInfo.getType()) {
						for (Iterator<MessageEntityInfo> iterator = messageInfoLists
								.iterator(); iterator.hasNext();) {
							MessageEntityInfo messageEntityInfo = iterator
									.next();
							if (messageEntityInfo.getContentId().equals(
									messageInfo.getContentId())) {
								iterator.remove();
								break;
							}
						}
						messageInfoLists.add(0, messageInfo);
						initAdapter();
					} else {
						messageInfoLists.add(0, messageInfo);
						initAdapter();
					}

				}
			});
		}
	}

	@Override
	public void receiver(final int type) {
		// Type 0 is ignored. Type 5 marks every type-5 entry read, and any other nonzero type only
		// refreshes the view.
		if (0 != type) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 当前如果有适配器
					if (null != informationMainAdapter) {
						informationMainAdapter.notifyDataSetInvalidated();
					}
					if (5 == type) {
						for (Iterator<MessageEntityInfo> iterator = messageInfoLists
								.iterator(); iterator.hasNext();) {
							MessageEntityInfo messageEntityInfo = iterator
									.next();
							if (messageEntityInfo.getType() == type) {
								messageEntityInfo.setRead(true);
							}
						}
					}
					initAdapter();
				}
			});
		}
	}

	/**
	 * 扫一扫
	 */
	private View.OnClickListener cleanOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CaptureTwoDissmissActivity.startActivity(context,
					CaptureTwoDissmissActivity.CaptureType.normal, null, false);
		}
	};

}
