/*
 * Builds and shows a ShareSDK one-key share panel for one of four kinds of content: the user's own
 * identity card, another person's card, a circle activity, or a posted message. A click reads the
 * item from the view's tag. share then fills an OnekeyShare instance with titles, links and text
 * chosen by ShareType, adds an in-app entry that can post the item as a dynamic, and installs a
 * callback that changes the text per platform just before sending. The panel needs a local image
 * file; when the cached file is missing, a busy task first writes or downloads it and shows the
 * panel only on success. The isClick flag, shared by onClick, the panel's show callback, the early
 * returns and the failure paths, lets only one share start at a time.
 */
package com.renrato.android.card.listener;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.renrato.android.R;
import com.renrato.android.card.view.ShareToFriendsView;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.download.FileCache;
import com.renrato.android.download.ImageFactoy;
import com.renrato.android.dynamic.moble.DynamicManager;
import com.renrato.android.dynamic.req.SpeakResult;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.location.Localization;
import com.renrato.android.task.BaseBusyTask;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.ImageUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.ResourceUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import java.io.File;

/**
 * One instance keeps the last shared item in fields; each share call overwrites identityInfo,
 * circleEntityInfo or speakResult, and the panel callbacks read these fields when they run, so
 * they see whichever item was set last.
 */
public class ShareListener implements View.OnClickListener {

	private Localization localization;
	/**
	 * May be null; when set, a click scrolls it to the clicked row, so the view must then also
	 * carry an Integer position tag.
	 */
	private ListView myCardListView;
	private ShareType shareType;
	private IdentityInfo identityInfo;
	private CircleEntity circleEntityInfo;
	/**
	 * Panel of the current share; a new share finishes the previous one if it has not finished,
	 * then replaces it.
	 */
	private OnekeyShare oks;
	/**
	 * Image URL for a card or activity; when empty it falls back to a generated code image URL
	 * before the local cache file is resolved.
	 */
	private String twoCardUrl;
	private SpeakResult speakResult;
	/**
	 * Text and image handed to ShareToFriendsView when the item is posted as a dynamic. For
	 * messages of types 1 to 4, dynamicLogo holds the type number as a string, not an image URL.
	 */
	private String dynamicContent = null;
	private String dynamicLogo = null;
	/**
	 * Set on click and cleared by the panel's onShow callback, or when the share ends before the
	 * panel appears, so clicks arriving before the panel appears are dropped.
	 */
	private boolean isClick = false;

	/**
	 * shareType fixes how share casts its item: CircleEntity for activity, SpeakResult for
	 * message, IdentityInfo for the other two types.
	 */
	public ShareListener(Localization localization, ShareType shareType, ListView myCardListView) {
		this.localization = localization;
		this.myCardListView = myCardListView;
		this.shareType = shareType;
	}

	@Override
	public synchronized void onClick(View v) {
		if (isClick == false) {
			isClick = true;
		} else {
			return;
		}

		if (myCardListView != null) {
			// The keyed position tag is unboxed, so a view without it fails here whenever a list
			// is set. The header count is added because setSelection counts header rows.
			int position = (Integer) v.getTag(R.id.my_card_adapter_share_position);
			myCardListView.setSelection(position + myCardListView.getHeaderViewsCount());
		}
		// The item to share is the view's default tag, separate from the keyed position tag.
		share(v.getContext(), v.getTag());
	}

	/**
	 * Starts a share without the duplicate-click guard; isClick is not set here.
	 */
	public synchronized void share(View v) {
		share(v.getContext(), v.getTag());
	}

	/**
	 * v is the item to share, cast according to shareType; a null item clears isClick and returns
	 * before the SDK is started.
	 */
	public synchronized void share(final Context context, Object v) {
		// If the earlier panel reports it has not finished, it is finished before a new one
		// replaces it.
		if (oks != null) {
			if (oks.onFinish() == false) {
				oks.finish();
			}
		}

		oks = new OnekeyShare();
		oks.setOnKeyShareShowListener(new OnekeyShare.OneKeyShareShow() {

			@Override
			public void onShow() {
				isClick = false;
			}
		});

		if (shareType == ShareType.activity) {
			circleEntityInfo = (CircleEntity) v;
			if (circleEntityInfo == null) {
				isClick = false;
				return;
			}
			// The share-specific logo is preferred; the general logo is the fallback.
			twoCardUrl = circleEntityInfo.getShareLogo();
			if (TextUtils.isEmpty(twoCardUrl)) {
				twoCardUrl = circleEntityInfo.getLogo();
			}
		} else if (shareType == ShareType.message) {
			speakResult = (SpeakResult) v;
			// A forwarded message (non-zero forward id) is replaced by the message it forwards; if
			// that source is null, the share stops.
			if (speakResult != null && speakResult.getForwardId() != 0) {
				speakResult = speakResult.getForwardSpeak();
			}
			if (speakResult == null) {
				isClick = false;
				return;
			}
		} else {
			identityInfo = (IdentityInfo) v;
			if (identityInfo == null) {
				isClick = false;
				return;
			}
			twoCardUrl = identityInfo.getMyLogo();
		}

		ShareSDK.initSDK(context);

		// Settings common to all types; the title set here is replaced below for activities and
		// messages.
		oks.setAddress("");
		oks.setNotification(R.drawable.renrato_new_logo, localization.getLanguage("app_name"));
		oks.setTitle(localization.getLanguage("share"));
		oks.setSite(localization.getLanguage("app_name"));

		String shareUserId = null;
		String shareContent = null;
		// Each branch sets shareUserId and shareContent for the in-app entry, the three link
		// fields, the text and comment, and the dynamic text and logo. own and otherFriends differ
		// only in the text template.
		if (shareType == ShareType.own) {
			shareUserId = String.valueOf(identityInfo.getIdentityId());
			shareContent = identityInfo.getDisplayName();
			// Title, page and site URL all get the same card link, built from the id, mobile and
			// email.
			oks.setTitleUrl(getURLByIndetity(identityInfo.getIdentityId(),
					identityInfo.getMobile(),
					identityInfo.getEmail()));
			oks.setUrl(getURLByIndetity(identityInfo.getIdentityId(),
					identityInfo.getMobile(),
					identityInfo.getEmail()));
			oks.setSiteUrl(getURLByIndetity(identityInfo.getIdentityId(),
					identityInfo.getMobile(),
					identityInfo.getEmail()));
			oks.setComment(localization.getLanguage("share_content"));
			oks.setText(localization.getLanguage("share_content"));
			dynamicLogo = identityInfo.getMyLogo();
			dynamicContent = String.format(localization.getLanguage("dynamic_share_identity_content"),
					shareContent);
		} else if (shareType == ShareType.otherFriends) {
			shareUserId = String.valueOf(identityInfo.getIdentityId());
			shareContent = identityInfo.getDisplayName();
			oks.setTitleUrl(getURLByIndetity(identityInfo.getIdentityId(),
					identityInfo.getMobile(),
					identityInfo.getEmail()));
			oks.setUrl(getURLByIndetity(identityInfo.getIdentityId(),
					identityInfo.getMobile(),
					identityInfo.getEmail()));
			oks.setSiteUrl(getURLByIndetity(identityInfo.getIdentityId(),
					identityInfo.getMobile(),
					identityInfo.getEmail()));
			oks.setComment(String.format(
					localization.getLanguage("share_other_friends_content"),
					identityInfo.getDisplayName()));
			oks.setText(String.format(
					localization.getLanguage("share_other_friends_content"),
					identityInfo.getDisplayName()));
			dynamicLogo = identityInfo.getMyLogo();
			dynamicContent = String.format(localization.getLanguage("dynamic_share_identity_content"),
					shareContent);
		} else if (shareType == ShareType.activity) {
			// For activities, shareUserId holds the circle id.
			shareUserId = String.valueOf(circleEntityInfo.getId());
			shareContent = circleEntityInfo.getNatural_name();
			oks.setTitleUrl(getURLByCircle(circleEntityInfo.getId()));
			oks.setUrl(getURLByCircle(circleEntityInfo.getId()));
			oks.setSiteUrl(getURLByCircle(circleEntityInfo.getId()));
			dynamicLogo = circleEntityInfo.getShareLogo();
			if (TextUtils.isEmpty(dynamicLogo)) {
				dynamicLogo = circleEntityInfo.getLogo();
			}
			String description = circleEntityInfo.getShareDesc();
			if (TextUtils.isEmpty(description)) {
				description = circleEntityInfo.getDescription();
			}
			if (!TextUtils.isEmpty(description)) {
				// HTML is stripped, then "&nbsp;", spaces, newlines, tabs and carriage returns are
				// removed, and the result is cut to 30 characters. A 45-character text keeps its
				// first 30; a 12-character text is unchanged.
				description = Html.fromHtml(description).toString();
				description = description.replaceAll("&nbsp;", "")
						.replaceAll(" ", "")
						.replaceAll("\n", "")
						.replaceAll("\t", "")
						.replaceAll("\r", "");
				description = description.substring(0, description.length() >= 30 ? 30 : description.length());
				// getInvolved() == 1 selects the involved templates; any other value selects the
				// plain ones. With a description, the title is the templated sentence and the
				// trimmed description becomes the text.
				if (circleEntityInfo.getInvolved() == 1) {
					oks.setTitle(String.format(localization.getLanguage("share_activity_content_involved"),
							circleEntityInfo.getNatural_name()));
					oks.setComment(description);
					oks.setText(description);
					// The dynamic text takes the untrimmed share description and falls back to a
					// template filled with the circle name.
					dynamicContent = circleEntityInfo.getShareDesc();
					if (TextUtils.isEmpty(dynamicContent)) {
						dynamicContent = String.format(localization.getLanguage("dynamic_share_circle_content_involved"),
								shareContent);
					}
				} else {
					oks.setTitle(String.format(localization.getLanguage("share_activity_content"),
							circleEntityInfo.getNatural_name()));
					oks.setComment(description);
					oks.setText(description);
					dynamicContent = circleEntityInfo.getShareDesc();
					if (TextUtils.isEmpty(dynamicContent)) {
						dynamicContent = String.format(localization.getLanguage("dynamic_share_circle_content"),
								shareContent);
					}
				}
			} else {
				// Without any description, the title is the generic message title and the
				// templated sentence becomes the text.
				if (circleEntityInfo.getInvolved() == 1) {
					oks.setTitle(localization.getLanguage("message_share"));
					oks.setComment(String.format(localization.getLanguage("share_activity_content_involved"),
							circleEntityInfo.getNatural_name()));
					oks.setText(String.format(localization.getLanguage("share_activity_content_involved"),
							circleEntityInfo.getNatural_name()));
					dynamicContent = String.format(localization.getLanguage("dynamic_share_circle_content_involved"),
							shareContent);
				} else {
					oks.setTitle(localization.getLanguage("message_share"));
					oks.setComment(String.format(localization.getLanguage("share_activity_content"),
							circleEntityInfo.getNatural_name()));
					oks.setText(String.format(localization.getLanguage("share_activity_content"),
							circleEntityInfo.getNatural_name()));
					dynamicContent = String.format(localization.getLanguage("dynamic_share_circle_content"),
							shareContent);
				}
			}
		} else if (shareType == ShareType.message) {
			oks.setTitle(localization.getLanguage("message_share"));
			// For messages, shareUserId carries the speak id.
			shareUserId = String.valueOf(speakResult.getSpeakId());
			// A message posted in a circle (non-zero circle id) is named after the circle;
			// otherwise it is named after the poster.
			if (speakResult.getCircleId() != 0) {
				shareContent = speakResult.getCircleName();
			} else {
				shareContent = speakResult.getIdentityName();
			}
			oks.setTitleUrl(CommonUtils.getTwoPhotoUrlBySpeak(speakResult));
			oks.setUrl(CommonUtils.getTwoPhotoUrlBySpeak(speakResult));
			oks.setSiteUrl(CommonUtils.getTwoPhotoUrlBySpeak(speakResult));
			String typeContent;
			// Types 1 to 4 map to fixed activity titles and keep the type number as dynamicLogo;
			// for example, type 2 gives the vote title and dynamicLogo "2". Any other type uses
			// its first image, otherwise its first video's image URL with a fixed suffix,
			// otherwise the type number.
			int dynamicType = speakResult.getType();
			dynamicLogo = String.valueOf(dynamicType);
			if (dynamicType == 1) {
				typeContent = localization.getLanguage("notication_activity_title");
			} else if (dynamicType == 2) {
				typeContent = localization.getLanguage("vote_activity_title");
			} else if (dynamicType == 3) {
				typeContent = localization.getLanguage("lottery_activity_title");
			} else if (dynamicType == 4) {
				typeContent = localization.getLanguage("demand_activity_title");
			} else {
				if (!speakResult.getImageUrls().isEmpty()) {
					dynamicLogo = speakResult.getImageUrls().get(0);
				} else if (!speakResult.getVideoUrls().isEmpty()) {
					dynamicLogo = speakResult.getVideoUrls().get(0).getImgUrl() + "?imageView/1/w/180/h/180/q/100";
				}
				typeContent = localization.getLanguage("dynamic_content");
			}
			dynamicContent = speakResult.getContent();
			// The template takes two values in order: the circle or poster name, then the type
			// title.
			oks.setComment(String.format(localization.getLanguage("share_message_content"), shareContent, typeContent));
			oks.setText(String.format(localization.getLanguage("share_message_content"), shareContent, typeContent));
		}
		// Adds a custom entry to the panel with a fixed icon and the app name. Its listener comes
		// from SelectMyIdentityOnclickListener with the type, id and name chosen above and reports
		// back through the callbacks below.
		oks.setCustomerLogo(BitmapFactory.decodeResource(ResourceUtil.getResources(), R.drawable.by_share_card),
				ResourceUtil.getString(R.string.app_name),
				SelectMyIdentityOnclickListener.getInstance(shareType,
						shareUserId,
						shareContent, new CollectFriendsOnClickListener.ShareEndCallBack() {

							@Override
							public void success() {
								// Closes the panel once the in-app share reports success.
								if (oks != null) {
									oks.finish();
								}
							}

							@Override
							public void shareDynamic(final int shareUserId, final IdentityInfo identity) {
								ShareToFriendsView shareToFriendsView = new ShareToFriendsView(context);
								shareToFriendsView.setButtonListener(shareType, dynamicContent, dynamicLogo,
										new ShareToFriendsView.ShareToDialogCallback() {

											@Override
											public void shareIndetity(String shareContent) {
												DynamicManager.getInstance().sendDynamic(context,
														0,
														shareUserId,
														0,
														0,
														identity.getIdentityId(),
														shareContent);
											}

											@Override
											public void shareDynamic(String shareContent) {
												// speakResult is read from the field when the button
												// is pressed, not when the panel was built.
												DynamicManager.getInstance().sendDynamic(context,
														speakResult.getSpeakId(),
														0,
														0,
														0,
														identity.getIdentityId(),
														shareContent);
											}

											@Override
											public void shareCircle(String shareContent) {
												DynamicManager.getInstance().sendDynamic(context,
														0,
														0,
														shareUserId,
														0,
														identity.getIdentityId(),
														shareContent);
											}
										});
							}

							@Override
							public void shareDynamic(final int shareUserId, final CircleEntity circleEntity) {
								ShareToFriendsView shareToFriendsView = new ShareToFriendsView(context);
								shareToFriendsView.setButtonListener(shareType, dynamicContent, dynamicLogo,
										new ShareToFriendsView.ShareToDialogCallback() {

											@Override
											public void shareIndetity(String shareContent) {
												DynamicManager.getInstance().sendDynamic(context,
														0,
														shareUserId,
														0,
														circleEntity.getId(),
														0,
														shareContent);
											}

											@Override
											public void shareDynamic(String shareContent) {
												DynamicManager.getInstance().sendDynamic(context,
														speakResult.getSpeakId(),
														0,
														0,
														circleEntity.getId(),
														0,
														shareContent);
											}

											@Override
											public void shareCircle(String shareContent) {
												DynamicManager.getInstance().sendDynamic(context,
														0,
														0,
														shareUserId,
														circleEntity.getId(),
														0,
														shareContent);
											}
										});
							}
						}));
		oks.setSilent(true);

		// 自定义内容
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				if (shareType == ShareType.own) {
					if (ShortMessage.NAME.equals(platform.getName())) {
						// The appended link is the same card link built from identityInfo for the
						// URL fields.
						paramsToShare.setText(paramsToShare.getText() +
								" 我的名片："
								+ getURLByIndetity(identityInfo.getIdentityId(),
										identityInfo.getMobile(),
										identityInfo.getEmail()));
					} else if (Email.NAME.equals(platform.getName())) {
						paramsToShare.setText(paramsToShare.getText() +
								" 我的名片："
								+ getURLByIndetity(identityInfo.getIdentityId(),
										identityInfo.getMobile(),
										identityInfo.getEmail()));
					} else if (SinaWeibo.NAME.equals(platform.getName())) {
						paramsToShare.setText(paramsToShare.getText() +
								" 我的名片："
								+ getURLByIndetity(identityInfo.getIdentityId(),
										identityInfo.getMobile(),
										identityInfo.getEmail()));
					} else if (WechatMoments.NAME.equals(platform.getName())) {
						paramsToShare.setTitle(paramsToShare.getText());
					}
				} else if (shareType == ShareType.otherFriends) {
					if (ShortMessage.NAME.equals(platform.getName())) {
						// For another person's card, the label includes their display name.
						paramsToShare.setText(paramsToShare.getText() +
								" " + identityInfo.getDisplayName() + "的名片："
								+ getURLByIndetity(identityInfo.getIdentityId(),
										identityInfo.getMobile(),
										identityInfo.getEmail()));
					} else if (Email.NAME.equals(platform.getName())) {
						paramsToShare.setText(paramsToShare.getText() +
								" " + identityInfo.getDisplayName() + "的名片："
								+ getURLByIndetity(identityInfo.getIdentityId(),
										identityInfo.getMobile(),
										identityInfo.getEmail()));
					} else if (SinaWeibo.NAME.equals(platform.getName())) {
						paramsToShare.setText(paramsToShare.getText() +
								" " + identityInfo.getDisplayName() + "的名片："
								+ getURLByIndetity(identityInfo.getIdentityId(),
										identityInfo.getMobile(),
										identityInfo.getEmail()));
					} else if (WechatMoments.NAME.equals(platform.getName())) {
						paramsToShare.setTitle(paramsToShare.getText());
					}
				} else if (shareType == ShareType.activity) {
					if (ShortMessage.NAME.equals(platform.getName())) {
						// The fixed prefix and link are joined directly onto the existing text
						// with no separator before them.
						paramsToShare.setText(paramsToShare.getText() +
								"访问  " + getURLByCircle(circleEntityInfo.getId()));
					} else if (Email.NAME.equals(platform.getName())) {
						paramsToShare.setText(paramsToShare.getText() +
								"访问  " + getURLByCircle(circleEntityInfo.getId()));
					} else if (SinaWeibo.NAME.equals(platform.getName())) {
						paramsToShare.setText(paramsToShare.getText() +
								"访问  " + getURLByCircle(circleEntityInfo.getId()));
					} else if (WechatMoments.NAME.equals(platform.getName())) {
						// the title set for the activity above is kept
					}
				} else if (shareType == ShareType.message) {
					if (ShortMessage.NAME.equals(platform.getName())) {
						paramsToShare.setText(paramsToShare.getText() +
								"访问  " + CommonUtils.getTwoPhotoUrlBySpeak(speakResult));
					} else if (Email.NAME.equals(platform.getName())) {
						paramsToShare.setText(paramsToShare.getText() +
								"访问  " + CommonUtils.getTwoPhotoUrlBySpeak(speakResult));
					} else if (SinaWeibo.NAME.equals(platform.getName())) {

						paramsToShare.setText(paramsToShare.getText() +
								"访问  " + CommonUtils.getTwoPhotoUrlBySpeak(speakResult));
					} else if (WechatMoments.NAME.equals(platform.getName())) {
						paramsToShare.setTitle(paramsToShare.getText());
					}
				}
			}
		});

		// Messages always use one fixed image path. When its cache file is absent, the app logo is
		// written there instead of downloading anything.
		if (shareType == ShareType.message) {
			final String localFile = FileCache.getInstance().getLocalFile(UrlConfig.getUrlPath("图片"),
					FileCache.FileEnum.IMAGE);
			File file = new File(localFile);
			// The path is set before the file may exist; the task below creates the file before
			// the panel is shown.
			oks.setImagePath(localFile);
			if (file == null || file.exists() == false) {
				new BaseBusyTask<Context>(context) {

					private ProgressDialog dialog;

					@Override
					protected void onExecute() throws BaseException {
						// The bitmap is recycled once saved, because only the file is used
						// afterwards.
						Bitmap bitmap = ImageUtil.readBitmap(context, R.drawable.renrato_new_logo);
						ImageUtil.bitmapToLocal(bitmap, localFile);
						if (bitmap != null && bitmap.isRecycled() == false) {
							bitmap.recycle();
						}
					}

					@Override
					protected void onExecuteOk() {
						super.onExecuteOk();
						if (dialog != null) {
							dialog.dismiss();
						}
						oks.show(context);
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// Opens at most one indeterminate busy dialog; the back key can cancel it,
						// but a touch outside cannot.
						if (dialog == null || dialog.isShowing() != true) {
							dialog = ProgressDialog.show(context,
									null,
									localization.getLanguage("processing"),
									true);
							dialog.setCancelable(true);
							dialog.setCanceledOnTouchOutside(false);
						}
					}

					@Override
					protected void onExecuteFailed() {
						super.onExecuteFailed();
						// A failure closes the busy dialog and lets a later click try again, so the
						// panel appears only after a successful run.
						if (dialog != null) {
							dialog.dismiss();
						}
						isClick = false;
					}
				}.execute();
			} else {
				oks.show(context);
			}
		} else {
			// An empty logo URL falls back to a generated code image URL for the circle or the
			// identity.
			if (TextUtils.isEmpty(twoCardUrl)) {
				if (shareType == ShareType.activity) {
					twoCardUrl = CommonUtils.getTwoPhotoUrlByUserCircle(circleEntityInfo);
				} else {
					twoCardUrl = CommonUtils.getTwoPhotoUrlByUserIdentityId(identityInfo);
				}
			}
			// The URL maps to a cache file path. A missing file is downloaded to that path before
			// the panel opens; an existing file is used at once.
			final String localFile = FileCache.getInstance().getLocalFile(twoCardUrl, FileCache.FileEnum.IMAGE);
			File file = new File(localFile);
			oks.setImagePath(localFile);
			if (file == null || file.exists() == false) {
				new BaseBusyTask<Context>(context) {

					private ProgressDialog dialog;

					@Override
					protected void onExecute() throws BaseException {
						ImageFactoy.getInstance().downloadUrl(twoCardUrl, localFile);
					}

					@Override
					protected void onExecuteOk() {
						super.onExecuteOk();
						if (dialog != null) {
							dialog.dismiss();
						}
						oks.show(context);
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						if (dialog == null || dialog.isShowing() != true) {
							dialog = ProgressDialog.show(context,
									null,
									localization.getLanguage("processing"),
									true);
							dialog.setCancelable(true);
							dialog.setCanceledOnTouchOutside(false);
						}
					}

					@Override
					protected void onExecuteFailed() {
						super.onExecuteFailed();
						if (dialog != null) {
							dialog.dismiss();
						}
						isClick = false;
					}
				}.execute();
			} else {
				oks.show(context);
			}
		}
	}

	/**
	 * Builds the card page link. Empty or null mobile and email become empty parameters, and
	 * ljlfrom carries the current user's id. Example: id 7 with no mobile or email gives the web
	 * path followed by ?id=7&mobile=&email=&ljlfrom= and then the user id.
	 */
	public String getURLByIndetity(int id, String mobile, String email) {
		if (TextUtils.isEmpty(mobile)) {
			mobile = "";
		}
		if (TextUtils.isEmpty(email)) {
			email = "";
		}
		return UrlConfig.getWebPath(UrlConfig.SHARE_IDENTITY_WEB_INFO) + "?id=" + id + "&mobile=" +
				mobile + "&email=" + email + "&ljlfrom=" + PreferencesUtil.getMyId();
	}

	/**
	 * Circle page link with the current user's id as ljlfrom; for example, id 12 gives
	 * ?id=12&ljlfrom= followed by the user id.
	 */
	public String getURLByCircle(int id) {
		return UrlConfig.getWebPath(UrlConfig.CIRCLE_WEB_INFO) + "?id=" + id + "&ljlfrom="
				+ PreferencesUtil.getMyId();
	}

	/**
	 * Decides both how share casts its item and which texts and links it builds.
	 */
	public enum ShareType {

		/**
		 * The user's own card; the tag is an IdentityInfo.
		 */
		own,

		/**
		 * Another person's card; their display name goes into the text and the appended label.
		 */
		otherFriends,

		/**
		 * A circle activity; the tag is a CircleEntity.
		 */
		activity,

		/**
		 * A posted message; the tag is a SpeakResult, and forwarded messages resolve to their
		 * source.
		 */
		message
	}
}
