/*
 * Sends identity-creation and media-upload requests to the server, with the stored auth token as a
 * cookie, and reports outcomes through small listener interfaces. createNewsCard posts a new
 * identity and, on success, fills the current identity from the user's name fields and adds it to
 * the identity provider. updateImage uploads a JPEG avatar. updatePhoto and updateVideo hand
 * uploads to BaseHttpExcutor, and updateVideo chains a cover-image upload through updatePhoto,
 * passing on the same callback and dialog. Every method returns at once; results arrive later in
 * the callbacks.
 */
package com.renrato.android.card.edit.load;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.bean.VideoInfo;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserBasicInfo;
import com.renrato.type.UserDetailInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class CreateNewsCardUtils {

	/**
	 * Nothing is sent when no user detail info is loaded, and the listener is then never called.
	 */
	public static void createNewsCard(final Context context,final BaseListener listener) {
		AjaxParams params = new AjaxParams();
		IdentityInfo curIdentityInfo = DataUtil.getCurIdentityInfo();
		// The title is sent only when a current identity exists.
		if(curIdentityInfo!=null){
			params.put("identityBase.identityTitle", curIdentityInfo.getIdentityTitle());
		}
		params.put("identityBase.domain", "friend");
		// 不自动关注
		params.put("identityBase.autoFollowing", "0");
		// 自动被关注
		params.put("identityBase.autoFollowed", "1");
		
		UserDetailInfo userDetailInfo = DataUtil.getUserDetailInfo();
		if(userDetailInfo!=null){
			UserBasicInfo userBasicInfo = userDetailInfo.getUserBasicInfo();
			String realname = userBasicInfo.getRealname();
			String nickname = userBasicInfo.getNickname();
			String englishname = userBasicInfo.getEnglishname();
			
			// nameField names the first non-empty field among realname, nickname and englishname.
			// For example, an empty realname and a nickname of "Kai" sends "nickname". If all
			// three are empty, no nameField is sent.
			if(!TextUtils.isEmpty(realname)){
				params.put("nameField","realname");
			}else if(!TextUtils.isEmpty(nickname)){
				params.put("nameField","nickname");
			}else if(!TextUtils.isEmpty(englishname)){
				params.put("nameField","englishname");
			}
		
			FinalHttp fh = new FinalHttp();
			fh.addHeader("Cookie", ParserUtil.getCookieValue(PreferencesUtil
					.getAuthToken()));
			fh.post(UrlConfig.getUrlPath(UrlConfig.NEW_IDENTITY_INFO), params,
					new AjaxCallBack<String>() {
						ProgressDialog dialog;

						@Override
						public void onStart() {
							// The dialog created here is dismissed in both onSuccess and
							// onFailure, which rely on onStart having run first.
							dialog = ProgressDialog.show(context, null,
									MingxinpianApp.getLocalization().getLanguage("processing"), true);
							dialog.setCancelable(true);
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							dialog.dismiss();
							if(listener!=null){
								listener.feid();
							}
							WidgetUtil.ToastMessage(context, strMsg);
						}

						@Override
						public void onLoading(long count, long current) {
							super.onLoading(count, current);
						}

						@Override
						public void onSuccess(String result) {
							dialog.dismiss();
							JSONObject jsonObject = null;
							try {
								jsonObject = new JSONObject(result);
								// The response must be JSON with an integer "id". Bad JSON or a
								// missing id falls into the catch and is reported as failure.
								int identityId = jsonObject.getInt("id");
								IdentityInfo curIdentityInfo = DataUtil.getCurIdentityInfo();
								if (curIdentityInfo!=null) {
									curIdentityInfo.setIdentityId(identityId);
									UserDetailInfo userDetailInfo = DataUtil.getUserDetailInfo();
									if(userDetailInfo!=null){
										UserBasicInfo userBasicInfo = userDetailInfo.getUserBasicInfo();
										String realname = userBasicInfo.getRealname();
										String nickname = userBasicInfo.getNickname();
										String englishname = userBasicInfo.getEnglishname();
										
										// The display name is chosen in the same order as
										// nameField, so the local name matches the field that was
										// sent.
										if(!TextUtils.isEmpty(realname)){
											curIdentityInfo.setDisplayName(realname);
										}else if(!TextUtils.isEmpty(nickname)){
											curIdentityInfo.setDisplayName(nickname);
										}else if(!TextUtils.isEmpty(englishname)){
											curIdentityInfo.setDisplayName(englishname);
										}
									}
									
									// The record DataUtil creates for the new id gets the same
									// display name and title.
									IdentityInfo createIdentityInfo = DataUtil.createIdentityInfo(curIdentityInfo.getIdentityId());
									createIdentityInfo.setDisplayName(curIdentityInfo.getDisplayName());
									createIdentityInfo.setIdentityTitle(curIdentityInfo.getIdentityTitle());
									createIdentityInfo.setIdentityTitle(curIdentityInfo.getIdentityTitle());
									
									// The owner id and creation time are stamped locally before
									// the identity is added to the provider.
									curIdentityInfo.setUserId(PreferencesUtil.getMyId());
									curIdentityInfo.setCreateTime(new Date());
									MingxinpianApp.getUserIdentityProvider().addIdentity(curIdentityInfo);
								}
								// Success is reported with the id even when no current identity
								// existed, in which case nothing was stored locally.
								if(listener!=null){
									listener.success(identityId);
								}
							} catch (Exception e) {
								e.printStackTrace();
								if(listener!=null){
									listener.feid();
								}
								// If parsing failed, jsonObject is still null, so this lookup
								// throws and no toast appears. Otherwise the toast shows the
								// response's "msg" field.
								try {
									WidgetUtil.ToastMessage(context,
											jsonObject.getString("msg"));
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						}
					});
		}
	}
	
	/**
	 * 更新图片
	 * 
	 * @param context
	 * @param bitmap
	 * @param identityId
	 */
	public static void updateImage(final Context context, Bitmap bitmap,
			final int identityId, final BitmapUpdateListener listener,final boolean isMyIdentity) {
		// 上传图片
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The whole image is compressed at quality 100 into memory and then sent as a stream.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		byte[] data = os.toByteArray();

		ByteArrayInputStream is = new ByteArrayInputStream(data);

		AjaxParams params = new AjaxParams();
		params.put("avatar", is);
		// The identity id is sent as a decimal string alongside the image.
		params.put("identityId", String.valueOf(identityId));

		FinalHttp fh = new FinalHttp();
		fh.addHeader("Cookie", ParserUtil.getCookieValue(PreferencesUtil
				.getAuthToken()));
		fh.post(UrlConfig.getUrlPath(UrlConfig.UPLOAD_AVATAR), params,
				new AjaxCallBack<String>() {
					private ProgressDialog dialog;

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						dialog.dismiss();
						WidgetUtil.ToastMessage(context, strMsg);
						if(listener!=null){
							listener.feid();
						}
					}

					@Override
					public void onStart() {
						dialog = ProgressDialog.show(context, null,
								MingxinpianApp.getLocalization().getLanguage("processing"), true);
						dialog.setCancelable(true);
						// The back key can cancel the dialog, but a touch outside it cannot.
						dialog.setCanceledOnTouchOutside(false);
					}

					@Override
					public void onSuccess(String result) {
						dialog.dismiss();

						String headImageUrl = null;
						try {
							JSONObject jsonObject = new JSONObject(result);
							// The response's "link" field holds the new image URL.
							headImageUrl = jsonObject.getString("link");
							
							// Local records change only when the uploaded image belongs to the
							// user's own identity.
							if(isMyIdentity){
								// 更新本地HeadImage连接
								IdentityInfo curIdentityInfo = DataUtil.getCurIdentityInfo();
								if(curIdentityInfo!=null){
									curIdentityInfo.setMyLogo(headImageUrl);
									
									IdentityInfo createIdentityInfo = DataUtil.createIdentityInfo(identityId);
									createIdentityInfo.setMyLogo(headImageUrl);
									
									MingxinpianApp.getUserIdentityProvider().updateIdentity(curIdentityInfo);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							// Because this is in finally, success is called even when parsing
							// failed; headImageUrl is then null, or the link if only a later step
							// threw.
							if(listener!=null){
								listener.success(headImageUrl);
							}
						}
					}

				});
	}
	


	/**
	 * 上传图片
	 * @param context
	 * @param bitmap
	 * @param imageCallBack
	 * @param dialog
	 */
	public static void updatePhoto(final Context context, Bitmap bitmap,final UpdateImageCallBack imageCallBack,ProgressDialog dialog) {
		// 上传图片
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		byte[] data = os.toByteArray();

		ByteArrayInputStream is = new ByteArrayInputStream(data);
		
		// The compressed bytes are uploaded as a file with a ".jpg" extension, using the caller's
		// dialog.
		new BaseHttpExcutor(new BaseTask(){
			@Override
			public void onFailure(String strMsg, ProgressDialog dialog) {
				super.onFailure(strMsg, dialog);
				if(imageCallBack!=null)
					imageCallBack.feid(dialog);
			}
			@Override
			public void onSuccess(String result, ProgressDialog dialog)
					throws BaseException {
				// Any exception from the callback is wrapped in BaseException, so the executor
				// receives it as an error from onSuccess.
				super.onSuccess(result, dialog);
				try {
					if(imageCallBack!=null)
						imageCallBack.success(dialog,result);
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
			}
			
		}, MingxinpianApp.getLocalization().getLanguage("processing"), dialog, false).exutorPullFile(context, is, ".jpg");
	}
	
	/**
	 * 上传视频，成功后再上传其封面图片
	 * @param context
	 * @param videoInfo
	 * @param imageCallBack
	 * @param dialog
	 */
	public static void updateVideo(final Context context, final VideoInfo videoInfo,final UpdateImageCallBack imageCallBack,ProgressDialog dialog) {
		// The video file at getVideoPath is uploaded with an ".mp4" extension.
		new BaseHttpExcutor(new BaseTask(){
			@Override
			public void onFailure(String strMsg, ProgressDialog dialog) {
				super.onFailure(strMsg, dialog);
				if(imageCallBack!=null)
					imageCallBack.feid(dialog);
			}
			@Override
			public void onSuccess(String result, ProgressDialog dialog)
					throws BaseException {
				super.onSuccess(result, dialog);
				try {
					// The upload result is stored as the video URL before the cover upload starts.
					// The callback's success fires only after the cover upload, with the cover's
					// result, and a failure in either upload calls feid.
					videoInfo.setUrl(result);
					updatePhoto(context, videoInfo.getBitmap(), imageCallBack, dialog);
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
			}
		}, MingxinpianApp.getLocalization().getLanguage("processing"), dialog, false).exutorPullFile(context, new File(videoInfo.getVideoPath()), ".mp4");
	}

	/**
	 * Both methods receive the dialog that was passed through the upload.
	 */
	public static interface UpdateImageCallBack {
		public void feid(ProgressDialog dialog);
		public void success(ProgressDialog dialog,String result);
	}

	/**
	 * Receives the new image URL, which may be null when the response could not be parsed.
	 */
	public static interface BitmapUpdateListener {
		public void feid();
		public void success(String headImageUrl);
	}
	
	/**
	 * Receives the id the server assigned to the new identity.
	 */
	public static interface BaseListener {
		public void feid();
		public void success(int identityId);
	}
}
