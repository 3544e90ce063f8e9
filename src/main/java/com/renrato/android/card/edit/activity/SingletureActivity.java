/*
 * Lets the user pick one summary line, from work, education or skills, as the current identity's
 * "about me" text. The caller passes the source data through startActivity, which stores it in
 * static fields that onCreate reads to build up to three read-only ShowNameChildView rows. Save
 * sends the checked row's text and the identity id as a GET to IDENTITY_UPDATE. On success it
 * updates the cached identity, returns RESULT_OK and closes.
 */
package com.renrato.android.card.edit.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.edit.listener.ShowNameCheckonClickListener;
import com.renrato.android.card.edit.view.ShowNameChildView;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.util.DataUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityDetailInfo;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserLearningInfo;
import com.renrato.type.UserSkillInfo;
import com.renrato.type.UserWorkInfo;

import java.util.List;

import net.tsz.afinal.http.AjaxParams;

public class SingletureActivity extends BaseActivity{

	/**
	 * Set by startActivity and never cleared, so they keep the values from the last launch until
	 * the next one replaces them.
	 */
	private static UserWorkInfo userWorkInfo;
	private static UserLearningInfo userLearningInfo;
	private static List<UserSkillInfo> skillInfos;
	/**
	 * Stores the data in the static fields, then launches for result with request code 2013, so
	 * the caller can detect a save through RESULT_OK.
	 */
	public static void startActivity(Activity context, UserWorkInfo userWorkInfo, UserLearningInfo userLearningInfo, List<UserSkillInfo> skillInfos) {
		 Intent intent = new Intent(context, SingletureActivity.class);
		 SingletureActivity.userWorkInfo = userWorkInfo;
		 SingletureActivity.userLearningInfo = userLearningInfo;
		 SingletureActivity.skillInfos = skillInfos;
		 context.startActivityForResult(intent, 2013);
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_singleture;
	}

	@Override
	protected String getActivityTitle() {
		return "简介";
	}

	private Context context;
	private LinearLayout groupLayout;
	private ShowNameCheckonClickListener checkListener;
	private int identityId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IdentityInfo curIdentityInfo = DataUtil.getCurIdentityInfo();
		// The current identity must be non-null here, since getIdentityId is called on it without
		// a check.
		identityId = curIdentityInfo.getIdentityId();
		IdentityDetailInfo identityDetailInfo = DataUtil.getIdentityDetailInfo(identityId);
		// Without identity detail info, the screen closes before any row is built.
		if(identityDetailInfo == null){
			finish();
			return;
		}
		checkListener = new ShowNameCheckonClickListener(null);
		// Each row is read-only and tagged with its own key, and all rows share one checkListener
		// so that one choice is tracked.
		if(userWorkInfo != null){
			ShowNameChildView englishNameView = new ShowNameChildView(context);
			englishNameView.setContent("工作", userWorkInfo.getCompanyName() + " " + userWorkInfo.getPositionName(), "singleture_work");
			englishNameView.setEditNotFoucuseble();
			englishNameView.setCheckListener(checkListener);
			groupLayout.addView(englishNameView);
		}
		if(userLearningInfo != null){
			ShowNameChildView englishNameView = new ShowNameChildView(context);
			englishNameView.setContent("教育", userLearningInfo.getSchoolName() + " " + userLearningInfo.getDepartment() + " " +  userLearningInfo.getSchoolInYear() , "singleture_Learning");
			englishNameView.setEditNotFoucuseble();
			englishNameView.setCheckListener(checkListener);
			groupLayout.addView(englishNameView);
		}
		if(skillInfos != null && !skillInfos.isEmpty()){
			// Shows at most five skills: with 7 skills only the first 5 are joined, and with 3 all
			// 3 are. Each name is followed by a space, e.g. "Java SQL ".
			int maxLength = 5;
			if(maxLength > skillInfos.size()){
				maxLength = skillInfos.size();
			}
			String skillName = "";
			for(int i = 0; i < maxLength ; i++){
				UserSkillInfo userSkillInfo = skillInfos.get(i);
				skillName = skillName + userSkillInfo.getName() + " ";
			}
			ShowNameChildView englishNameView = new ShowNameChildView(context);
			englishNameView.setContent("技能",skillName, "singleture_skill");
			englishNameView.setEditNotFoucuseble();
			englishNameView.setCheckListener(checkListener);
			groupLayout.addView(englishNameView);
		}
	}
	
	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		// onCreate creates its rows with this context and adds them to groupLayout, so both must
		// be set first.
		context = this;
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		setRightButtonAction("保存", onSaveClickListener);
		groupLayout = (LinearLayout) findViewById(R.id.show_name_group);
	}
	
	private View.OnClickListener onBackClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SingletureActivity.this.finish();
		}
	};
	
	private View.OnClickListener onSaveClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			saveSignleture();
		}
	};
	
	/**
	 * When no row is checked, save does nothing and the screen stays open; otherwise the checked
	 * row's text becomes the aboutme value.
	 */
	private void saveSignleture(){
		CheckBox perCheckBox = checkListener.getPerCheckBox();
		if(perCheckBox != null){
			ShowNameChildView nameChildView = (ShowNameChildView) perCheckBox.getTag();
			final String content = nameChildView.getContent();
			AjaxParams params = new AjaxParams();
			params.put("identityBase.aboutme", content);
			params.put("identityBase.identityId", String.valueOf(identityId));
			new BaseHttpExcutor(new BaseTask() {
				
				@Override
				public void onFailure(String strMsg, ProgressDialog dialog) {
					super.onFailure(strMsg, dialog);
				}
				
				@Override
				public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
					super.onSuccess(result, dialog);
					// The cache and the identity provider are updated only when a current identity
					// exists; otherwise the activity stays open.
					IdentityInfo curIdentityInfo = DataUtil.getCurIdentityInfo();
					if(curIdentityInfo != null){
						curIdentityInfo.setAboutMe(content);
						IdentityInfo createIdentityInfo = DataUtil.createIdentityInfo(identityId);
						createIdentityInfo.setAboutMe(content);
						MingxinpianApp.getUserIdentityProvider().updateIdentity(createIdentityInfo);
						if(dialog != null && dialog.isShowing()){
							dialog.dismiss();
						}
						setResult(RESULT_OK);
						SingletureActivity.this.finish();
					}
				}
			}, localization.getLanguage("processing"), null,true)
			.exutorForGet(context, UrlConfig.getUrlPath(UrlConfig.IDENTITY_UPDATE), params);
		}
	}
}
