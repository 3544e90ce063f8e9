/*
 * Lets the user edit three names (real, nick and English), each shown as an EditNameChildView row,
 * and choose which row becomes the identity's display name through the checkbox tracked by
 * checkListener. onCreate fills the rows from the cached user data and pre-checks the row that
 * matches the current display name. Saving first POSTs all three names to BASEINFO_UPDATE. After
 * that succeeds, if the checked row's text differs from the current display name, a second GET to
 * IDENTITY_UPDATE sends which field to use. Back, from the title button or the key, opens confirm
 * dialog 1100 when checkListener reports unsaved changes.
 */
package com.renrato.android.card.edit.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.edit.listener.ShowNameCheckonClickListener;
import com.renrato.android.card.edit.view.EditNameChildView;
import com.renrato.android.card.view.ComfrinSaveOnclickListener;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserBasicInfo;
import com.renrato.type.UserDetailInfo;

import net.tsz.afinal.http.AjaxParams;

public class ShowNameActivity extends BaseActivity{

	/**
	 * Holds the rows in the order real, nick, English; saveShowName casts every child to
	 * EditNameChildView, so no other view type may be added here.
	 */
	private LinearLayout groupLayout;
	private Context context;
	/**
	 * Created only in onCreate when cached basic info exists; otherwise it stays null, which is
	 * why each use checks for null.
	 */
	private ShowNameCheckonClickListener checkListener;
	
	@Override
	protected int getLayout() {
		return R.layout.activity_show_name;
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("show_name");
	}
	
	private View.OnClickListener onBackClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(checkListener != null && checkListener.isSaveChange()){
				showDialog(1100);
			}else{				
				finish();
			}
		}
	};
	
	/**
	 * Only a Back key-down is handled here, and it is reported as consumed; a Back key-up and
	 * every other key go to super.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag=true;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(checkListener != null && checkListener.isSaveChange()){				
				showDialog(1100);
			}else{				
				finish();
			}
		}else{
			flag = super.dispatchKeyEvent(event);
		}
		return flag;

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == 1100){
			// Android keeps a managed dialog per id once it is created, so this save/cancel pair
			// is built once per activity; save runs the full save flow, and cancel drops the edits
			// and closes.
			return ComfrinSaveOnclickListener.getInstance().saveTipDailog(context, new ComfrinSaveOnclickListener.SaveComfrin() {
				
				@Override
				public void save() {
					saveShowName();
				}
				
				@Override
				public void cancel() {
					ShowNameActivity.this.finish();
				}
			});
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Filled by saveShowName and read again later inside the async success callbacks; each stays
	 * null until a row of its type has been read.
	 */
	String realName = null;
	String nickName = null;
	String engLishName = null;
	private View.OnClickListener onSaveClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			saveShowName();
		}
	};
	
	/**
	 * Reads each row's text by its type code, sends all three names, then chains the display-name
	 * update from inside the first request's success callback.
	 */
	private void saveShowName(){
		int childCount = groupLayout.getChildCount();
		for(int i = 0; i < childCount; i++){
			View view = groupLayout.getChildAt(i);
			EditNameChildView nameChildView = (EditNameChildView) view;
			// Type codes 1, 2 and 3 are the ones given to setContent in onCreate; a row with any
			// other type leaves all three fields unchanged.
			switch (nameChildView.getType()) {
			case 1:
				realName = nameChildView.getContent(); 
				break;
			case 2:
				nickName = nameChildView.getContent(); 
				break;
			case 3:
				engLishName = nameChildView.getContent(); 
				break;
			}
		}
		AjaxParams params = new AjaxParams();
		params.put("realname", realName);
		params.put("nickname", nickName);
		params.put("englishname", engLishName);
		new BaseHttpExcutor(new BaseTask() {
			
			@Override
			public void onFailure(String strMsg, ProgressDialog dialog) {
				super.onFailure(strMsg, dialog);
			}
			
			@Override
			public void onSuccess(final String result, final ProgressDialog dialog)	throws BaseException {
				super.onSuccess(result, dialog);
				{
					// Mirrors the saved names into the cached user info so the app sees them
					// without reloading.
					UserDetailInfo userDetailInfo = DataUtil.getUserDetailInfo();
					if(userDetailInfo != null){
						UserBasicInfo userBasicInfo = userDetailInfo.getUserBasicInfo();
						if(userBasicInfo != null){
							userBasicInfo.setRealname(realName);
							userBasicInfo.setNickname(nickName);
							userBasicInfo.setEnglishname(engLishName);
						}
					}
					CheckBox perCheckBox = checkListener != null ? checkListener.getPerCheckBox() : null;
					if(perCheckBox != null){
						final EditNameChildView nameChildView = (EditNameChildView) perCheckBox.getTag();
						String disName = nameChildView.getContent();
						// The base names are already saved on the server at this point; an empty
						// display name only shows a toast and keeps the activity open.
						if(TextUtils.isEmpty(disName)){
							WidgetUtil.ToastMessage(context, "默认显示名不能为空!");
							if(dialog != null && dialog.isShowing()){
								dialog.dismiss();
							}
							return;
						}
						IdentityInfo curIdentityInfo = null;
						if((curIdentityInfo = DataUtil.getCurIdentityInfo())!= null){
							// When the display name is unchanged, the second request is skipped
							// and the activity closes without RESULT_OK.
							if(!disName.equals(curIdentityInfo.getDisplayName())){	
								AjaxParams params = new AjaxParams();
								String nameField = null;
								// The first match wins: with realname "Li" and nickname "Li",
								// checking either row sends "realname".
								if(disName.equals(realName)){
									nameField = "realname";
								}else if(disName.equals(nickName)){
									nameField = "nickname";
								}else if(disName.equals(engLishName)){
									nameField = "englishname";
								}
								params.put("nameField", nameField);
								params.put("identityBase.identityId", String.valueOf(DataUtil.getCurIdentityInfo().getIdentityId()));
								new BaseHttpExcutor(new BaseTask() {
									
									@Override
									public void onFailure(String strMsg, ProgressDialog dialog) {
										super.onFailure(strMsg, dialog);
									}
									
									@Override
									public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
										super.onSuccess(result, dialog);
										// The cached identity is read again here; if it is null,
										// the dialog stays up and the activity stays open.
										IdentityInfo curIdentityInfo = DataUtil.getCurIdentityInfo();
										if(curIdentityInfo != null){
											curIdentityInfo.setDisplayName(nameChildView.getContent());
											// The provider receives a separate IdentityInfo for
											// the same id, with the new display name set on it.
											IdentityInfo createIdentityInfo = DataUtil.createIdentityInfo(curIdentityInfo.getIdentityId());
											createIdentityInfo.setDisplayName(curIdentityInfo.getDisplayName());
											MingxinpianApp.getUserIdentityProvider().updateIdentity(createIdentityInfo);
											if(dialog != null && dialog.isShowing()){
												dialog.dismiss();
											}
											setResult(RESULT_OK);
											ShowNameActivity.this.finish();
										}
									}
								}, MingxinpianApp.getLocalization().getLanguage("processing"), dialog,true)
								.exutorForGet(context, UrlConfig.getUrlPath(UrlConfig.IDENTITY_UPDATE), params);
							}else{
								if(dialog != null && dialog.isShowing()){
									dialog.dismiss();
								}
								ShowNameActivity.this.finish();
							}
						}else{
							// With no current identity, the display name cannot be updated, so the
							// activity closes without RESULT_OK.
							if(dialog != null && dialog.isShowing()){
								dialog.dismiss();
							}
							ShowNameActivity.this.finish();
						}
						
					}else{
						// With no row checked, only the base names are saved and the activity
						// closes without RESULT_OK.
						if(dialog != null && dialog.isShowing()){
							dialog.dismiss();
						}
						ShowNameActivity.this.finish();
					}
				}
			}
			}, MingxinpianApp.getLocalization().getLanguage("processing"), null,false)
			.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.BASEINFO_UPDATE),params);
				
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The rows below use context and groupLayout, so ensureUi must already have set them.
		IdentityInfo curIdentityInfo = DataUtil.getCurIdentityInfo();
		UserDetailInfo userDetailInfo = DataUtil.getUserDetailInfo();
		if(userDetailInfo != null){
			UserBasicInfo userBasicInfo = userDetailInfo.getUserBasicInfo();
			if(userBasicInfo != null){
				// The rows and the listener exist only when both the user detail and the basic
				// info are cached.
				checkListener = new ShowNameCheckonClickListener(null);
				String realname = userBasicInfo.getRealname();
				String nickName = userBasicInfo.getNickname();
				String englishName = userBasicInfo.getEnglishname();
				
				EditNameChildView realNameView = new EditNameChildView(context);
				realNameView.setContent("姓名", realname, 1);
				realNameView.setCheckListener(checkListener);
				
				EditNameChildView nickNameView = new EditNameChildView(context);
				nickNameView.setContent("昵称", nickName, 2);
				nickNameView.setCheckListener(checkListener);
				
				EditNameChildView englishNameView = new EditNameChildView(context);
				englishNameView.setContent("英文名称", englishName, 3);
				englishNameView.setCheckListener(checkListener);
				
				groupLayout.addView(realNameView);
				groupLayout.addView(nickNameView);
				groupLayout.addView(englishNameView);

				// Pre-checks the row whose value equals the display name, testing real, then nick,
				// then English; an empty name or no match leaves no row checked.
				if(curIdentityInfo != null){
					String displayName = curIdentityInfo.getDisplayName();
					if(!TextUtils.isEmpty(displayName)){
						if(displayName.equals(realname)){
							checkListener.setPerCheckBox(realNameView.getCheckBox());
						}else if(displayName.equals(nickName)){
							checkListener.setPerCheckBox(nickNameView.getCheckBox());
						}else if(displayName.equals(englishName)){
							checkListener.setPerCheckBox(englishNameView.getCheckBox());
						}
					}
				}
			}
		}
	}
	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		setRightButtonAction("保存", onSaveClickListener);
		// onCreate builds the rows with this context, so it must be set before they are made.
		context = this;
		groupLayout = (LinearLayout) findViewById(R.id.show_name_group);
	}
}
