/*
 * Shows a circle's web page in a WebView and lets the user join, leave, dissolve, manage, share or
 * show a QR code for the circle. The static starters store either the circle or its id and an
 * optional referring user id in static fields before launching, and onCreate, ensureUi and makeUrl
 * read them back. When only an id is given, ensureUi fetches the circle and fills circleEntity
 * later. Membership actions POST the circle id to the server, and on a "success" msg they update
 * the local CircleEntity table and report the change to the caller through setResult extras.
 */
package com.renrato.android.group.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.renrato.android.R;
import com.renrato.android.SelectIdentityActivity;
import com.renrato.android.WebPageActivity;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.QuickMarkActivity;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.group.view.CircleSettingPopupWindow;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import net.tsz.afinal.http.AjaxParams;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class CircleInfoActivity extends WebPageActivity {

	/**
	 * Static so the starters can hand the circle to the new instance. It stays set across launches
	 * until a starter overwrites it, and the fetch in ensureUi also assigns it.
	 */
	public static CircleEntity circleEntity;

	private static String circleId;
	private static String fromUserId;

	private LinearLayout mEmptyView;

	private static boolean isListviewResult;

	/**
	 * Used when the full circle is already loaded. It clears the id fields so makeUrl and ensureUi
	 * take the entity path. Request code 13 lets the caller read the extras set by join, exit and
	 * dissolve.
	 */
	public static void startCircleInfoActivity(Activity context, CircleEntity entity) {
		Intent intent = new Intent(context, CircleInfoActivity.class);
		circleEntity = entity;
		fromUserId = null;
		circleId = null;
		isListviewResult = true;
		context.startActivityForResult(intent, 13);
	}

	/**
	 * Used when only the id is known; clearing circleEntity makes ensureUi fetch the circle. A
	 * non-Activity context cannot receive a result, so it falls back to a plain start.
	 */
	public static void startCircleInfoActivity(Context context, String circle_id, String fromUser_id) {
		Intent intent = new Intent(context, CircleInfoActivity.class);
		circleId = circle_id;
		fromUserId = fromUser_id;
		circleEntity = null;
		isListviewResult = false;
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, 13);
		} else {
			context.startActivity(intent);
		}
	}

	public static final int DIALOG_DESTROY_CIRCLE = 2012;
	public static final int DIALOG_EXIT_CIRCLE = 2013;

	/**
	 * Reached through showDialog from the settings popup. The message is formatted with the circle
	 * name when the dialog is first created, and Android reuses a managed dialog for later
	 * showDialog calls with the same id.
	 */
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_DESTROY_CIRCLE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(localization.getLanguage("dstroy_circle_title"));
			builder.setMessage(String.format(localization.getLanguage("dstroy_circle_message"), circleEntity.getNatural_name()));
			builder.setNegativeButton(localization.getLanguage("delete_order_cancle"), null);
			builder.setPositiveButton(localization.getLanguage("delete_order_comfirm"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					destroyCircle();
				}
			});
			return builder.create();
		} else if (DIALOG_EXIT_CIRCLE == id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(localization.getLanguage("exit_circle_title"));
			builder.setMessage(String.format(localization.getLanguage("exit_circle_message"), circleEntity.getNatural_name()));
			builder.setNegativeButton(localization.getLanguage("delete_order_cancle"), null);
			builder.setPositiveButton(localization.getLanguage("delete_order_comfirm"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					otherMemberExit();

				}
			});
			return builder.create();
		} else {
			return super.onCreateDialog(id);
		}
	}

	/**
	 * 退出
	 */
	private void otherMemberExit() {
		// Leaves the circle as a member. Unlike destroyCircle, the page stays open and is reloaded
		// after a successful exit.
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", String.valueOf(circleEntity.getId()));

		new BaseHttpExcutor(new BaseTask() {

			public void onSuccess(String result, ProgressDialog d) throws BaseException {
				super.onSuccess(result, d);
				try {
					JSONObject json = new JSONObject(result);
					String img = json.getString("msg");
					// The server reports the outcome in the msg field. Anything other than
					// "success" is shown to the user as is, and a missing field or bad JSON
					// becomes a BaseException.
					if ("success".equals(img)) {
						WidgetUtil.ToastMessage(context, "退出成功");
						// Removes the cached row by id so that local circle lists no longer
						// include it.
						MingxinpianApp.dbUtils.delete(CircleEntity.class,
								WhereBuilder.b("id", "=", Integer.valueOf(circleEntity.getId())));
						getWebView().reload();
						final Intent intent = new Intent();
						intent.putExtra("check_out", true);
						intent.putExtra("circle_id", circleEntity.getId());
						// The caller gets check_out and circle_id; for example, leaving circle 42
						// returns check_out=true and circle_id=42.
						setResult(RESULT_OK, intent);
					} else {
						WidgetUtil.ToastMessage(context, img);
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
			}

		}, localization.getLanguage("processing"), null, true).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CHECKOUT_CIRCLE), ajaxParams);

	}

	/**
	 * 解散
	 */
	private void destroyCircle() {
		// Dissolves the circle, sending only its id.
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", String.valueOf(circleEntity.getId()));

		new BaseHttpExcutor(new BaseTask() {

			public void onSuccess(String result, ProgressDialog d) throws BaseException {
				super.onSuccess(result, d);
				try {
					JSONObject json = new JSONObject(result);
					String img = json.getString("msg");
					if ("success".equals(img)) {
						WidgetUtil.ToastMessage(context, "解散成功");
						MingxinpianApp.dbUtils.delete(CircleEntity.class,
								WhereBuilder.b("id", "=", Integer.valueOf(circleEntity.getId())));
						final Intent intent = new Intent();
						intent.putExtra("circle_destroy", true);
						intent.putExtra("circle_id", circleEntity.getId());
						setResult(RESULT_OK, intent);
						// The circle no longer exists, so the page is closed after the result is
						// set instead of being reloaded.
						CircleInfoActivity.this.finish();
					} else {
						WidgetUtil.ToastMessage(context, img);
					}

				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
			}

		}, localization.getLanguage("processing"), null, true).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CHECKOUT_CIRCLE), ajaxParams);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The token and client pair go with the page request. makeUrl already depends on the
		// static fields set by the starter.
		loadUrl(makeUrl(), (NameValuePair) new BasicNameValuePair("token", PreferencesUtil.getAuthToken()), (NameValuePair) new BasicNameValuePair("client", "android"));

		// Only an entity passed in directly is marked as seen here; a circle fetched by id in
		// ensureUi is not.
		if (circleEntity != null) {
			setResultData(circleEntity);
		}
		// Downloads started in the page are handed to another app via ACTION_VIEW. If no app can
		// handle the URI, startActivity throws and a toast says no app was found.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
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

	/**
	 * Empty override, so nothing is set on the cookie manager for this page.
	 */
	@Override
	protected void setWebViewParams(CookieManager cookieManager) {
	}

	@Override
	protected boolean shouldUrlLoading(WebView view, String url) {
		// The circle page's join link picks the card to join with (request 18).
		if (url.contains("custom/card/circle/join")) {
			// Returning true keeps the WebView from loading the join URL itself. The chosen
			// identity comes back as identity_id in onActivityResult.
			SelectIdentityActivity.startActivity(this);
			return true;
		}
		return false;
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_card_webview;
	}

	private View.OnClickListener onBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Walks back through the page history first, so the button closes the activity only
			// when no history is left.
			if (webView.canGoBack()) {
				webView.goBack();
				back();
			} else {
				finish();
			}
		}
	};

	@Override
	protected void ensureUi() {
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		mEmptyView = (LinearLayout) findViewById(R.id.empty_view);
		setRightButtonAction("操作", onSettingClickListener);
		setRightActionVisible(true);
		// Handles three cases. With no entity and no id, the activity closes at once. With only an
		// id, it POSTs to CIRCLE_INFO. With an entity, it fills the add-friends fields directly.
		if (circleEntity == null) {
			if (TextUtils.isEmpty(circleId)) {
				finish();
			} else {
				AjaxParams ajaxParams = new AjaxParams();
				ajaxParams.put("id", circleId);
				new BaseHttpExcutor(new BaseTask() {

					public void onSuccess(String result, ProgressDialog d) throws BaseException {
						super.onSuccess(result, d);
						final ObjectMapper objectMapper = ParserUtil.getParserMapper();
						try {
							// Jackson maps the whole response onto CircleEntity. Until this runs,
							// the settings button only shows a wait toast and the title is empty.
							circleEntity = objectMapper.readValue(result, CircleEntity.class);
							if (circleEntity != null) {
								CircleInfoActivity.this.addFriendsCircleName = circleEntity.getNatural_name();
								CircleInfoActivity.this.addFriendsCircleId = String.valueOf(circleEntity.getId());
								CircleInfoActivity.this.setTitleName();
							}
						} catch (Exception e) {
							e.printStackTrace();
							throw new BaseException(e);
						}
					}

				}, localization.getLanguage("processing"), null, true).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CIRCLE_INFO), ajaxParams);
			}
		} else {
			addFriendsCircleName = circleEntity.getNatural_name();
			addFriendsCircleId = String.valueOf(circleEntity.getId());
		}
	}

	private View.OnClickListener onSettingClickListener = new View.OnClickListener() {

		private CircleSettingPopupWindow selectPicPop;

		@Override
		public void onClick(View v) {
			if (circleEntity == null) {
				WidgetUtil.ToastMessage(context, "请稍后...");
			} else {
				v.setEnabled(false);
				CircleSettingPopupWindow.ContactType type = CircleSettingPopupWindow.ContactType.inCircle;
				// involved == 1 marks the user as a member. The user counts as manager when the
				// creator identity id is one of their own identities: creator "5" found among the
				// identities gives ManagerCircle, creator "5" not found gives inCircle, and
				// involved 0 gives outCircle.
				if (circleEntity.getInvolved() == 1) {
					// 判断是管理者还是成员
					IdentityInfo info = MingxinpianApp.getUserIdentityProvider().getIdentityById(Integer.parseInt(circleEntity.getCreatorIdentityId()));
					if (info != null) {
						type = CircleSettingPopupWindow.ContactType.ManagerCircle;
					} else {
						type = CircleSettingPopupWindow.ContactType.inCircle;
					}
				} else {
					type = CircleSettingPopupWindow.ContactType.outCircle;
				}

				// The popup callbacks route the exit and dissolve choices through the confirmation
				// dialogs, so the network calls only run after the positive button.
				selectPicPop = new CircleSettingPopupWindow(context, type, new CircleSettingPopupWindow.CircleSettingListener() {

					@Override
					public void manager() {
						// 跳转到创建圈子
						CreateGroupActivity.startCreateCircleActivity(CircleInfoActivity.this, true, circleEntity);
					}

					@Override
					public void exit() {
						showDialog(DIALOG_EXIT_CIRCLE);
					}

					@Override
					public void delete() {
						showDialog(DIALOG_DESTROY_CIRCLE);
					}

					@Override
					public void share(View view) {
						new ShareListener(localization, ShareListener.ShareType.activity, null).share(view);
					}

					@Override
					public void qrCode() {
						circleEntity.setMemberInfoTag(null);
						QuickMarkActivity.startActivity(CircleInfoActivity.this, circleEntity);
					}
				}, circleEntity);
				selectPicPop.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				v.setEnabled(true);
			}
		}
	};

	@Override
	protected String getActivityTitle() {
		// Empty until a circle is available; after the fetch, ensureUi calls setTitleName once
		// circleEntity arrives.
		return circleEntity != null ? circleEntity.getNatural_name() : "";
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 15 with result code 17 reloads the page from scratch. History is cleared, the
		// empty view shows until onLoadComplete hides it, and the caller gets RESULT_OK. This
		// reload sends only the token, not the client parameter.
		if (requestCode == 15 && resultCode == 17) {
			getWebView().clearHistory();
			loadUrl(makeUrl(), (NameValuePair) new BasicNameValuePair("token", PreferencesUtil.getAuthToken()));
			mEmptyView.setVisibility(View.VISIBLE);
			setResult(RESULT_OK);
		} else if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
			String identityId = data.getStringExtra("identity_id");
			joniCircle(identityId);
		}
	}

	/**
	 * Joins with the identity picked in the identity screen, sending both the circle id and
	 * identity_id. On success the page reloads and the caller gets check_in and circle_id; any
	 * other msg is shown as a toast.
	 */
	private void joniCircle(String identityId) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", String.valueOf(circleEntity.getId()));
		ajaxParams.put("identity_id", identityId);

		new BaseHttpExcutor(new BaseTask() {

			public void onSuccess(String result, ProgressDialog d) throws BaseException {
				super.onSuccess(result, d);
				try {
					JSONObject json = new JSONObject(result);
					String img = json.getString("msg");
					if ("success".equals(img)) {
						WidgetUtil.ToastMessage(context, "加入成功");
						getWebView().reload();
						final Intent intent = new Intent();
						intent.putExtra("check_in", true);
						intent.putExtra("circle_id", circleEntity.getId());
						setResult(RESULT_OK, intent);
					} else {
						WidgetUtil.ToastMessage(context, img);
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
			}

		}, localization.getLanguage("processing"), null, true).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CHECKIN_CIRCLE), ajaxParams);

	}

	@Override
	protected void onLoadComplete() {
		super.onLoadComplete();
		// Hides the placeholder that the reload in onActivityResult made visible.
		mEmptyView.setVisibility(View.GONE);
	}

	/**
	 * Clears the new-circle flag when the circle is opened and writes it back to the local table
	 * by id, then sets RESULT_OK so the caller can refresh. A DbException is only logged, and
	 * because update runs first, the result then stays unset.
	 */
	private void setResultData(CircleEntity circleEntity) {
		try {
			if (circleEntity != null) {
				if (circleEntity.isNewCircle()) {
					circleEntity.setNewCircle(false);
					MingxinpianApp.dbUtils.update(circleEntity, WhereBuilder.b("id", "=", Integer.valueOf(circleEntity.getId())));
					setResult(RESULT_OK);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String makeUrl() {
		// The entity id takes precedence over circleId, and ljlfrom is added only when fromUserId
		// is set. For example, entity id 42 gives ?id=42; circleId "7" with no user gives ?id=7;
		// circleId "7" with user "9" gives ?id=7&ljlfrom=9.
		return circleEntity != null ? UrlConfig.getWebPath(UrlConfig.CIRCLE_WEB_INFO) + "?id=" + circleEntity.getId() : fromUserId == null ? UrlConfig.getWebPath(UrlConfig.CIRCLE_WEB_INFO) + "?id=" + circleId : 
			UrlConfig.getWebPath(UrlConfig.CIRCLE_WEB_INFO) + "?id=" + circleId + "&ljlfrom=" + fromUserId;
	}
}
