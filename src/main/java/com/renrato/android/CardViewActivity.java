/*
 * Shows a person's business card as a web page inside the inherited WebView, and lets the user
 * collect it, add the person as a friend, or save and import them as a phone contact. The card is
 * known either as a whole IdentityInfo passed in the intent, or only as an id. With only an id, it
 * is fetched from the server and mIdentityInfo stays null until that reply arrives. ensureUi fills
 * identityId and the related fields from the intent or a deep link, and onCreate then loads the
 * page from makeUrl. The "操作" button opens a popup whose choices lead to saveContact, addFriends
 * and sendCollect, and every task they start is registered with taskManager.
 */
package com.renrato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.LinearLayout;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.android.card.view.SelectPicPopupWindow;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.main.MainActivity;
import com.renrato.android.task.RemoveFriendTask;
import com.renrato.android.task.SendCollectTask;
import com.renrato.android.task.TaskImport2Contact;
import com.renrato.android.task.TaskManager;
import com.renrato.android.task.TaskSaveContact;
import com.renrato.android.util.ActivityUtil;
import com.renrato.android.util.BluetoothSignUtils;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserContactInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.apache.http.message.BasicNameValuePair;

/**
 * Adds identity fetching, the operations popup and the collect and contact tasks on top of
 * WebPageActivity's page loading and title bar.
 */
public class CardViewActivity extends WebPageActivity {

	/**
	 * Either taken from the "identity_info" extra or filled when the fetch in ensureUi succeeds.
	 * While it is null, popup actions only show a wait toast and the title stays empty.
	 */
	private IdentityInfo mIdentityInfo;
	/**
	 * Kept as a string because it can come from a deep-link query parameter, the "qr_code_result"
	 * extra, or mIdentityInfo's numeric id. It is parsed with Integer.parseInt in several places.
	 */
	private String identityId;
	/**
	 * When true, onCreate clears the stored card's new flag and reports result 2012 to the caller.
	 */
	private boolean isListviewResult;
	/**
	 * Used as the first argument when the localized add-friends message is formatted in
	 * addFriends.
	 */
	private String isAddFriendsMsg;
	/**
	 * When not empty, addFriends first asks the server for the user's identity in this circle
	 * before sending the collect request.
	 */
	private String circleId;
	/**
	 * Shared by addFriends and sendCollect so that at most one collect request runs at a time. A
	 * new one is only created when this is null or no longer RUNNING.
	 */
	private SendCollectTask sendCollectTask;
	private boolean mIsAlreadyCollect;// 我是否已收藏该名片
	private RemoveFriendTask removeFriendTask;
	private TaskSaveContact taskSaveContact;
	private TaskImport2Contact taskImport2Contact;

	/**
	 * Static, so it is shared by every instance and the last starter call wins. The identity-based
	 * starter resets it to null. makeUrl appends it as "ljlfrom" when it is set.
	 */
	private static String fromUserId;

	/**
	 * Puts the id and flags into extras for ensureUi to read. An Activity caller gets a result
	 * under request code 2013; any other context just starts the screen.
	 */
	public static void startCardViewActivity(Context context,
			String mQrResultUrl, boolean isfromQQListView, String fromUserId,
			String isAddFriendsMsg, String circleId) {
		Intent intent = new Intent(context, CardViewActivity.class);
		intent.putExtra("qr_code_result", mQrResultUrl);
		intent.putExtra("qq_listview_request", isfromQQListView);
		intent.putExtra("card_view_identity_add_friends_msg", isAddFriendsMsg);
		intent.putExtra("card_view_identity_add_circleId", circleId);

		CardViewActivity.fromUserId = fromUserId;
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, 2013);
		} else {
			context.startActivity(intent);
		}

	}

	/**
	 * Same as the overload above, plus the web-store flag. That flag makes the back button return
	 * to MainActivity instead of simply finishing.
	 */
	public static void startCardViewActivity(Context context,
			String mQrResultUrl, boolean isfromQQListView, String fromUserId,
			String isAddFriendsMsg, String circleId, boolean isWebStore) {
		Intent intent = new Intent(context, CardViewActivity.class);
		intent.putExtra("qr_code_result", mQrResultUrl);
		intent.putExtra("qq_listview_request", isfromQQListView);
		intent.putExtra("card_view_identity_is_web", isWebStore);
		intent.putExtra("card_view_identity_add_friends_msg", isAddFriendsMsg);
		intent.putExtra("card_view_identity_add_circleId", circleId);

		CardViewActivity.fromUserId = fromUserId;
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, 2013);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * Passes the whole card as a Serializable extra, so no server fetch is needed and the
	 * operations button is hidden. The caller receives results under request code 11.
	 */
	public static void startCardViewActivity(Activity context,
			IdentityInfo mIdentityInfo) {
		Intent intent = new Intent(context, CardViewActivity.class);
		intent.putExtra("identity_info", mIdentityInfo);
		CardViewActivity.fromUserId = null;
		context.startActivityForResult(intent, 11);
	}

	/**
	 * Collects every AsyncTask this screen starts. Each one is added in a finally block, so it is
	 * registered even when execute throws.
	 */
	private TaskManager taskManager = new TaskManager();

	/**
	 * Saves the card as a contact and, if the save reports it was not yet imported, asks before
	 * running the import task. Both steps skip starting a new task while their previous task is
	 * still RUNNING.
	 */
	private void saveContact() {
		if (taskSaveContact == null
				|| taskSaveContact.getStatus() != AsyncTask.Status.RUNNING) {
			taskSaveContact = new TaskSaveContact(this,
					mIdentityInfo.getDisplayName()) {
				@Override
				protected void onExecuteOk() {
					super.onExecuteOk();
					// isImported is read after the save finishes. The import dialog appears only
					// when the contact was not already imported; otherwise a toast reports it.
					if (!isImported()) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								CardViewActivity.this);
						builder.setTitle(R.string.import_contact);
						builder.setMessage(R.string.import_prompt);
						builder.setNegativeButton(R.string.cancel, null);
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										if (taskImport2Contact == null
												|| taskImport2Contact
														.getStatus() != AsyncTask.Status.RUNNING) {
											taskImport2Contact = new TaskImport2Contact(
													CardViewActivity.this,
													CardViewActivity.this.mIdentityInfo) {
												@Override
												protected void onExecuteOk() {
													super.onExecuteOk();
													WidgetUtil
															.ToastMessage(
																	CardViewActivity.this,
																	R.string.import_ok);
												}
											};
											try {
												taskImport2Contact
														.execute(new Void[0]);
											} catch (Exception e) {
												e.printStackTrace();
											} finally {
												taskManager
														.addTask(taskImport2Contact);
											}
										}
									}
								});
						builder.create().show();
					} else {
						WidgetUtil.ToastMessage(CardViewActivity.this,
								R.string.imported);
					}
				}
			};

			try {
				taskSaveContact.execute(new Void[0]);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				taskManager.addTask(taskSaveContact);
			}
		}
	}

	/**
	 * Loads the card page with the auth token and a client=android pair, then applies the
	 * list-view bookkeeping and a download handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// identityId is only assigned in ensureUi. If it is still empty here, the screen closes
		// before any page load.
		if (TextUtils.isEmpty(identityId)) {
			finish();
			return;
		}
		loadUrl(
				makeUrl(),
				new BasicNameValuePair("token", PreferencesUtil.getAuthToken()),
				new BasicNameValuePair("client", "android"));
		// Marks the locally stored card as no longer new. If any step here throws, the exception
		// is printed and result 2012 is not set, because setResult comes last.
		if (isListviewResult) {
			try {
				IdentityInfo identityInfo = MingxinpianApp.dbUtils
						.findFirst(IdentityInfo.class, WhereBuilder
								.b("identityId", "=", identityId));
				identityInfo.setIsNew(0);
				MingxinpianApp.dbUtils.update(
						identityInfo,
						WhereBuilder
								.b("identityId", "=", identityId));

				this.setResult(2012);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Downloads are not saved by the WebView. The URL is handed to whatever app handles
		// ACTION_VIEW, and a toast is shown when none can be started.
		webView.setDownloadListener(new DownloadListener() {
			/**
			 * 用系统程序打开下载链接
			 */
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				WidgetUtil.ToastMessage(context, "正在为您跳转...");
				try {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
					WidgetUtil.ToastMessage(context, "没有找到可以打开链接的程序");
				}
			}
		});
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_card_webview;
	}

	private LinearLayout mEmptyView;

	/**
	 * Sets up the title bar, then fills identityId, mIdentityInfo and the flags from a deep link
	 * or from the intent extras. When only an id is known, it also starts the server fetch of the
	 * card.
	 */
	@Override
	protected void ensureUi() {
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		setRightActionVisible(true);
		mEmptyView = (LinearLayout) findViewById(R.id.empty_view);

		Uri uri = getIntent().getData();
		// A deep link carries identityId as a query parameter. A user with id 0 is sent to login;
		// otherwise the screen relaunches itself through the web-store starter and finishes.
		// finish() does not return from this method, so the code below still runs.
		if (uri != null) {
			if (PreferencesUtil.getMyId() == 0) {
				startActivity(new Intent(context, LoginActivity.class));
				finish();
			} else {
				identityId = uri.getQueryParameter("identityId");
				if (!TextUtils.isEmpty(identityId)) {
					if (BluetoothSignUtils.getInstance().isCanUseBluetooth()
							&& BluetoothSignUtils.getInstance()
									.isBluetoothEnabled()
							&& PreferencesUtil.getBlueToothOnOff()) {
						BluetoothSignUtils.getInstance().connectToService(
								context);
					}
					MingxinpianApp.getNotificationManager()
							.startNotificationService();
					// 转到名片活动
					startCardViewActivity(context, identityId,
							false, null, null, null, true);
					finish();
				}
			}
		}

		mIdentityInfo = (IdentityInfo) getIntent().getSerializableExtra(
				"identity_info");

		// Id-only path: read the extras and close if no id was given. Otherwise decide on the
		// operations button and fetch the card details.
		if (mIdentityInfo == null) {
			identityId = getIntent().getStringExtra("qr_code_result");
			isAddFriendsMsg = getIntent().getStringExtra(
					"card_view_identity_add_friends_msg");
			circleId = getIntent().getStringExtra(
					"card_view_identity_add_circleId");

			if (TextUtils.isEmpty(identityId)) {
				finish();
			} else {
				isListviewResult = getIntent().getBooleanExtra(
						"qq_listview_request", false);
				isWebStore = getIntent().getBooleanExtra(
						"card_view_identity_is_web", false);
				// If the id matches one of the user's own identities, the operations button is
				// hidden. A non-numeric id leaves storeIdentity null, so the button is shown.
				IdentityInfo storeIdentity = null;
				try {
					storeIdentity = MingxinpianApp
							.getUserIdentityProvider().getIdentityById(
									Integer.parseInt(identityId));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (storeIdentity != null) {
					setRightActionVisible(false);
				} else {
					setRightActionVisible(true);
					setRightButtonAction("操作", onSettingClickListener);
				}

				// POSTs infoTag=Contact and the single id to IDENTITY_INFO. The success callback
				// replaces mIdentityInfo with the first card in the returned array.
				AjaxParams params = new AjaxParams();
				params.put("infoTag", "Contact");
				params.put("identityIds", identityId);
				final BaseHttpExcutor executor = new BaseHttpExcutor(
						new BaseTask() {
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
								try {
									IdentityInfo[] arrInfo = ParserUtil
											.getParserMapper().readValue(result,
													IdentityInfo[].class);
									// An empty or null array counts as a failed lookup: a toast is
									// shown and the screen closes.
									if (arrInfo != null && arrInfo.length > 0) {
										mIdentityInfo = arrInfo[0];
										final IdentityInfo.IdentityUserInfo userInfo = mIdentityInfo
												.getUserInfo();
										if (userInfo != null) {
											final UserContactInfo contact = userInfo
													.getContact();
											if (contact != null) {
												// Copies the nested contact's mobile and email onto
												// the top-level fields of mIdentityInfo, which the
												// contact tasks later receive.
												mIdentityInfo.setMobile(contact
														.getMobile());
												mIdentityInfo.setEmail(contact
														.getEmail());
											}
										}
										// Needed because getActivityTitle reads mIdentityInfo,
										// which was null when the title was first set.
										CardViewActivity.this.setTitleName();
									} else {
										WidgetUtil.ToastMessage(
												CardViewActivity.this, "获取信息失败");
										CardViewActivity.this.finish();
									}
								} catch (Exception e) {
									e.printStackTrace();
									throw new BaseException(e);
								}

							}
						});
				executor.exutorForPost(context,
						UrlConfig.getUrlPath(UrlConfig.IDENTITY_INFO), params);
			}
		} else {
			// With the full card already passed in, the id is derived from it and the operations
			// button stays hidden.
			identityId = String.valueOf(mIdentityInfo.getIdentityId());
			setRightActionVisible(false);
		}
	}

	@Override
	protected String getActivityTitle() {
		return mIdentityInfo != null ? mIdentityInfo.getIdentityTitle() : "";
	}

	/**
	 * Walks back through the page history first. Only when no history is left does it leave: to
	 * MainActivity, clearing the activity stack, for web-store launches, or by finishing
	 * otherwise.
	 */
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (webView.canGoBack()) {
				webView.goBack();
				back();
			} else {
				if (isWebStore) {
					startActivity(new Intent(context, MainActivity.class));
					ActivityUtil.removeAllActivity();
				} else {
					finish();
				}
			}
		}
	};

	/**
	 * Builds a new popup on each tap. The button is disabled while it is built and shown, then
	 * enabled again.
	 */
	private View.OnClickListener onSettingClickListener = new View.OnClickListener() {

		private SelectPicPopupWindow selectPicPop;

		@Override
		public void onClick(View v) {
			v.setEnabled(false);

			selectPicPop = new SelectPicPopupWindow(CardViewActivity.this,
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// The card may still be loading from the server. Until then, every
							// choice only shows "请稍后...".
							if (mIdentityInfo == null) {
								WidgetUtil.ToastMessage(CardViewActivity.this,
										"请稍后...");
							} else {
								switch (arg0.getId()) {
								case R.id.add_friends_and_collect:
									selectPicPop.dismiss();
									addFriends(false);
									break;
								case R.id.add_contact:
									selectPicPop.dismiss();
									saveContact();
									break;
								// Toggles the collect state. It collects through addFriends(true)
								// when mIsAlreadyCollect is false, and otherwise removes the card
								// with RemoveFriendTask, whose toast appears only on failure.
								case R.id.noly_collect:
									selectPicPop.dismiss();
									if (!mIsAlreadyCollect) {
										selectPicPop.dismiss();
										addFriends(true);
									} else {
										if (removeFriendTask == null
												|| removeFriendTask.getStatus() != AsyncTask.Status.RUNNING) {
											removeFriendTask = new RemoveFriendTask(
													CardViewActivity.this,
													mIdentityInfo,
													localization
															.getLanguage("removing"),
													0) {
												@Override
												protected void onExecuteOk() {
													super.onExecuteOk();
													if (!isSuccess()) {
														WidgetUtil
																.ToastMessage(
																		CardViewActivity.this,
																		R.string.connection_error);
													}
												}
											};
											try {
												removeFriendTask
														.execute(new Void[0]);
											} catch (Exception e) {
											} finally {
												taskManager
														.addTask(removeFriendTask);
											}
										}
									}
									break;
								}
							}
						}
					}, new ShareListener(localization,
							ShareListener.ShareType.otherFriends, null), mIdentityInfo);

			// The collect state is read from the local database once the identity is known, as the
			// popup's actions need it too. A sub of 1 or 3 counts as already collected: add-friends
			// is hidden and the collect button turns into delete.
			if (mIdentityInfo != null) {
				try {
					IdentityInfo iden = MingxinpianApp.dbUtils
							.findFirst(IdentityInfo.class, WhereBuilder
									.b("identityId", "=", identityId));
					if (iden != null) {
						iden.setIdentityId(Integer.parseInt(identityId));
						if (iden.getSub() == 3 || iden.getSub() == 1) {
							mIsAlreadyCollect = true;
							selectPicPop.setButtonGone();
						} else {
							mIsAlreadyCollect = false;
							selectPicPop.setButtonVisible();
						}
					} else {
						// Having no local row counts as not collected, so the add and collect
						// buttons stay visible.
						mIsAlreadyCollect = false;
						selectPicPop.setButtonVisible();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Shown at the bottom, centred horizontally, relative to the tapped view's window.
			selectPicPop.showAtLocation(v, Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL, 0, 0);
			v.setEnabled(true);
		}
	};

	/**
	 * Request 11 means the card changed: return RESULT_OK, clear history, reload, and show the
	 * placeholder until onLoadComplete hides it. Request 18 carries an "identity_id" extra that is
	 * sent as the user's identity in sendCollect.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 11) {
				this.setResult(RESULT_OK);
				this.getWebView().clearHistory();
				loadUrl(
						makeUrl(),
						new BasicNameValuePair("token", PreferencesUtil
								.getAuthToken()), new BasicNameValuePair(
								"client", "android"));
				mEmptyView.setVisibility(View.VISIBLE);
			} else if (requestCode == 18) {
				if (resultCode == RESULT_OK) {
					String id = data.getStringExtra("identity_id");
					sendCollect(id);
				}
			}
		}
	}

	/**
	 * Sends a collect request along one of three paths. With a circleId, it GETs the user's
	 * identity in that circle and formats the localized message with isAddFriendsMsg and that
	 * identity's display name, in that order. For a plain collect, it sends without a source
	 * identity or message. To add a friend without a circle, it uses the user's only identity, or
	 * opens the identity chooser when there are several.
	 */
	private void addFriends(boolean isJustCollect) {
		if (!TextUtils.isEmpty(circleId)) {
			AjaxParams params = new AjaxParams();
			params.put("circleId", circleId);
			final boolean fIsJustCollect = isJustCollect;
			final BaseHttpExcutor executor = new BaseHttpExcutor(
					new BaseTask() {
						@Override
						public void onFailure(String strMsg, ProgressDialog d) {
							super.onFailure(strMsg, d);
						}

						@Override
						public void onSuccess(String result, ProgressDialog d)
								throws BaseException {
							super.onSuccess(result, d);

							try {

								IdentityInfo identityInfo = ParserUtil
										.getParserMapper().readValue(result,
												IdentityInfo.class);

								// No task starts if the reply parsed to null, the card is not
								// loaded yet, or a collect task is still running.
								if (identityInfo != null
										&& mIdentityInfo != null
										&& (sendCollectTask == null || sendCollectTask
												.getStatus() != AsyncTask.Status.RUNNING)) {
									// A plain collect omits the circle identity's id. Adding a
									// friend passes that id as the sending identity.
									if (fIsJustCollect) {
										sendCollectTask = new SendCollectTask(
												CardViewActivity.this,
												mIdentityInfo.getUserId(),
												null,
												mIdentityInfo.getIdentityId(),
												String.format(
														localization
																.getLanguage("card_view_identity_add_friends_msg"),
														isAddFriendsMsg,
														(identityInfo != null ? identityInfo
																.getDisplayName()
																: "")),
												localization
														.getLanguage("waiting")) {
											@Override
											protected void onExecuteOk() {
												super.onExecuteOk();
											}
										};
									} else {
										sendCollectTask = new SendCollectTask(
												CardViewActivity.this,
												mIdentityInfo.getUserId(),
												null,
												mIdentityInfo.getIdentityId(),
												String.valueOf(identityInfo
														.getIdentityId()),
												String.format(
														localization
																.getLanguage("card_view_identity_add_friends_msg"),
														isAddFriendsMsg,
														(identityInfo != null ? identityInfo
																.getDisplayName()
																: "")),
												localization
														.getLanguage("waiting")) {
											@Override
											protected void onExecuteOk() {
												super.onExecuteOk();
											}
										};
									}
									try {
										sendCollectTask.execute(new Void[0]);
									} catch (Exception e) {
									} finally {
										taskManager.addTask(sendCollectTask);
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
								throw new BaseException(e);
							}
						}
					}, MingxinpianApp.getLocalization().getLanguage("waiting"),
					null, true);
			executor.exutorForGet(context,
					UrlConfig.getUrlPath(UrlConfig.SELECT_CIRLCE_IDENTITY),
					params);
		} else {
			if (isJustCollect) {
				if (mIdentityInfo != null
						&& (sendCollectTask == null || sendCollectTask
								.getStatus() != AsyncTask.Status.RUNNING)) {
					sendCollectTask = new SendCollectTask(CardViewActivity.this,
							mIdentityInfo.getUserId(), null,
							mIdentityInfo.getIdentityId(), null,
							localization.getLanguage("waiting")) {
						@Override
						protected void onExecuteOk() {
							super.onExecuteOk();
						}
					};
					try {
						sendCollectTask.execute(new Void[0]);
					} catch (Exception e) {
					} finally {
						taskManager.addTask(sendCollectTask);
					}
				}
			} else {
				// Zero identities means the user must create a card first. Exactly one, for
				// example id 5, goes straight to sendCollect("5") without showing a chooser.
				List<IdentityInfo> infoList = MingxinpianApp
						.getUserIdentityProvider().getIdentities();
				if (infoList == null || infoList.isEmpty()) {
					WidgetUtil.ToastMessage(CardViewActivity.this, "请先创建名片");
				} else {
					if (infoList.size() == 1) {
						sendCollect(String.valueOf(infoList.get(0)
								.getIdentityId()));
					} else {
						SelectIdentityActivity.startActivity(context);
					}
				}
			}
		}
	}

	/**
	 * Sends a friend or collect request from the given own identity id to the shown card, with no
	 * message. It does nothing until the card is loaded or while another collect task is running.
	 */
	private void sendCollect(String id) {
		if (mIdentityInfo != null
				&& (sendCollectTask == null || sendCollectTask.getStatus() != AsyncTask.Status.RUNNING)) {
			sendCollectTask = new SendCollectTask(CardViewActivity.this,
					mIdentityInfo.getUserId(), null,
					mIdentityInfo.getIdentityId(), id, null,
					localization.getLanguage("waiting")) {
				@Override
				protected void onExecuteOk() {
					super.onExecuteOk();
				}
			};
			try {
				sendCollectTask.execute(new Void[0]);
			} catch (Exception e) {
			} finally {
				taskManager.addTask(sendCollectTask);
			}
		}
	}

	/**
	 * Hides the placeholder view once the page has loaded, including reloads after request 11.
	 */
	@Override
	protected void onLoadComplete() {
		super.onLoadComplete();
		mEmptyView.setVisibility(View.GONE);
	}

	/**
	 * A loaded card takes precedence over identityId. For example, with no card loaded, identityId
	 * "42" and fromUserId "7", the URL is the IDENTITY_WEB_INFO path followed by
	 * "?id=42&ljlfrom=7". The first load in onCreate runs before the fetch returns, so it uses the
	 * identityId branch.
	 */
	@Override
	protected String makeUrl() {
		String url = null;
		if (mIdentityInfo != null) {
			url = UrlConfig.getWebPath(UrlConfig.IDENTITY_WEB_INFO) + "?id="
					+ mIdentityInfo.getIdentityId();
		} else {
			url = fromUserId == null ? UrlConfig
					.getWebPath(UrlConfig.IDENTITY_WEB_INFO) + "?id="
					+ identityId : UrlConfig
					.getWebPath(UrlConfig.IDENTITY_WEB_INFO) + "?id="
					+ identityId + "&ljlfrom=" + fromUserId;
		}
		return url;
	}

	/**
	 * Overridden with an empty body, so this activity adds nothing to the cookie manager for the
	 * card page.
	 */
	@Override
	protected void setWebViewParams(CookieManager cm) {
	}

}
