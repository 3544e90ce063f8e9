/*
 * Builds the basic-information card section and keeps each row's checkbox in step with the server.
 * The constructor runs initView, which reads the current identity and the user's detail record,
 * inflates the card frame and adds a sex row and a city row through setBasicInfoEntity. Ticking a
 * row reaches the checked callback through BasicInfoCheckClickListener. When the identity id is 0
 * it first creates a card, then save turns the field name into add or delete parameters with
 * setParam and sends them to IDENTITY_UPDATE. Tapping a row starts a picker activity for result on
 * the hosting Activity.
 */
package com.renrato.android.card.edit.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.SelectCityActivity;
import com.renrato.android.SelectSexActivity;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.edit.listener.BasicInfoCheckClickListener;
import com.renrato.android.card.edit.load.CreateNewsCardUtils;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.location.Localization;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.TextUtil;
import com.renrato.android.util.Utils;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserBasicInfo;
import com.renrato.type.UserDetailInfo;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

public class BasicAllInfoView extends RelativeLayout{
	private Activity context;
	private Localization localization;
	private LayoutInflater inflater;
	private View view;
	private LinearLayout groupLayout;
	/**
	 * Assigned in setBasicInfoEntity only when the user's detail record carries basic info; they
	 * stay null otherwise.
	 */
	public BasicInfoChildView  sexView;
	public BasicInfoChildView cityCodeView;
	private UserBasicInfo userBasicInfo;
	/**
	 * Id of the identity being edited; re-read on every checkbox change and replaced by the id of
	 * a newly created card when the current one is 0.
	 */
	public int identityId;
	public BasicInfoCheckClickListener onCheckListener;
	//之前有内容上传的数据
	public List<String> alreadyLists = new ArrayList<String>();
	
	public BasicAllInfoView(Activity context) {
		super(context);
		initView(context);
	}
	
	public void initView(Activity context){
		this.context = context;
		// Assumes a current identity exists. basicInfo decides which rows start ticked, while
		// userBasicInfo supplies the values shown; without a detail record userBasicInfo stays
		// null and no rows are added.
		IdentityInfo identityInfo = DataUtil.getCurIdentityInfo();
		identityId = identityInfo.getIdentityId();
		UserBasicInfo basicInfo = DataUtil.createBasicInfo(identityId);
		UserDetailInfo detailInfo = DataUtil.getUserDetailInfo();
		if(detailInfo != null){
			userBasicInfo = detailInfo.getUserBasicInfo();
		}
		localization = MingxinpianApp.getLocalization();
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.card_view_child, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		// The card frame's add button is hidden because rows here are added only by
		// setBasicInfoEntity.
		Button addButton = (Button) view.findViewById(R.id.show_name_add_bt);
		addButton.setVisibility(View.GONE);
		groupLayout = (LinearLayout) view.findViewById(R.id.show_name_group);
		this.addView(view);
		setTitle("基本信息");
		setBasicInfoEntity(userBasicInfo, basicInfo);
	}
	
	public LinearLayout getGroupLayouts(){
		return groupLayout;
	}
	
	/**
	 * Rebuilds the basic info from the rows: a ticked row copies its shown text into the matching
	 * field, an unticked row clears it. Every child of groupLayout must be a BasicInfoChildView or
	 * the cast fails; unmatched field types are ignored.
	 */
	public void setUserBasicInfo(){
		UserBasicInfo basicInfo = DataUtil.createBasicInfo(identityId);
		LinearLayout basicAllInfoLayout = getGroupLayouts();
		int count = basicAllInfoLayout.getChildCount();
		for(int i=0; i<count; ++i){
			BasicInfoChildView pointerTempInfoChildView = (BasicInfoChildView)basicAllInfoLayout.getChildAt(i);
			if(pointerTempInfoChildView == null) continue;
			String fieldTypeUpdate = pointerTempInfoChildView.getFieldType();
			if("birthday".equals(fieldTypeUpdate)){
				if(pointerTempInfoChildView.isChecked()){
					basicInfo.setBirthday(pointerTempInfoChildView.getContent());
				}else{
					basicInfo.setBirthday("");
				}
			}else if("bloodType".equals(fieldTypeUpdate)){
				if(pointerTempInfoChildView.isChecked()){
					basicInfo.setBloodType(pointerTempInfoChildView.getContent());
				}else{
					basicInfo.setBloodType("");
				}
			}else if("cityCode".equals(fieldTypeUpdate)){
				if(pointerTempInfoChildView.isChecked()){
					// City fields take the code from DataUtil.createBasicInfo() rather than the
					// row text, because the row shows a place name; clearing uses 0, the same "no
					// city" value setBasicInfoEntity tests.
					basicInfo.setCityCode(DataUtil.createBasicInfo().getCityCode());
				}else{
					basicInfo.setCityCode(0);
				}
			}else if("englishname".equals(fieldTypeUpdate)){
				if(pointerTempInfoChildView.isChecked()){
					basicInfo.setEnglishname(pointerTempInfoChildView.getContent());
				}else{
					basicInfo.setEnglishname("");
				}
			}else if("hometownCityCode".equals(fieldTypeUpdate)){
				if(pointerTempInfoChildView.isChecked()){
					basicInfo.setHometownCityCode(DataUtil.createBasicInfo().getCityCode());
				}else{
					basicInfo.setHometownCityCode(0);
				}
			}else if("lunar".equals(fieldTypeUpdate)){
				if(pointerTempInfoChildView.isChecked()){
					// Lunar, relationship, sex and star rows show display text, so CommonUtils
					// maps that text back to an id before it is stored.
					basicInfo.setLunar(CommonUtils.getLunarId(pointerTempInfoChildView.getContent()));
				}else{
					basicInfo.setLunar("");
				}
			}else if("nickname".equals(fieldTypeUpdate)){
				if(pointerTempInfoChildView.isChecked()){
					basicInfo.setNickname(pointerTempInfoChildView.getContent());
				}else{
					basicInfo.setNickname("");
				}
			}else if("realname".equals(fieldTypeUpdate)){
				if(pointerTempInfoChildView.isChecked()){
					basicInfo.setRealname(pointerTempInfoChildView.getContent());
				}else{
					basicInfo.setRealname("");
				}
			}else if("relationship".equals(fieldTypeUpdate)){
				if(pointerTempInfoChildView.isChecked()){
					basicInfo.setRelationship(CommonUtils.getRelationId(pointerTempInfoChildView.getContent()));
				}else{
					basicInfo.setRelationship("");
				}
			}else if("sex".equals(fieldTypeUpdate)){
				if(pointerTempInfoChildView.isChecked()){
					basicInfo.setSex(CommonUtils.getSexIntegerId(pointerTempInfoChildView.getContent()));
				}else{
					// Sex uses -1 for unset, the value setBasicInfoEntity tests when deciding
					// whether a sex is shown.
					basicInfo.setSex(-1);
				}
			}else if("star".equals(fieldTypeUpdate)){
				if(pointerTempInfoChildView.isChecked()){
					basicInfo.setStar(CommonUtils.getStartId(pointerTempInfoChildView.getContent()));
				}else{
					basicInfo.setStar("");
				}
			}
		}
	}
	
	/**
	 * Builds the change parameters for one field. lists holds only newType, so an unticked field
	 * is sent as delBaseInfoFields=newType, and a ticked field with alreadyLists empty as
	 * newBaseInfoFields=newType.
	 */
	public void setParam(AjaxParams params,String newType,boolean isCheck) {
		List<String> lists = new ArrayList<String>();
		lists.add(newType);
		if(isCheck){
			if(Utils.isEmpty(alreadyLists) && !Utils.isEmpty(lists)){
				params.put("newBaseInfoFields", TextUtil.getDelimiterSeperatedString(",", lists));
			}else if(!Utils.isEmpty(alreadyLists) && Utils.isEmpty(lists)){
				params.put("delBaseInfoFields", TextUtil.getDelimiterSeperatedString(",", alreadyLists));
			}else if(!Utils.isEmpty(alreadyLists) && !Utils.isEmpty(lists)){
				// needDelete is the same list object as alreadyLists, so removals persist across
				// calls. Example: with alreadyLists [sex, cityCode], ticking sex removes sex and
				// sends delBaseInfoFields=cityCode; ticking a field not in the list sends it as
				// new and every listed field as deleted.
				List<String> needDelete = alreadyLists;
				List<String> needAdd = new ArrayList<String>();
				for(String basicString : lists){
					if(needDelete.contains(basicString)){
						needDelete.remove(basicString);
					}else{
						needAdd.add(basicString);
					}
				}
				if(!Utils.isEmpty(needAdd)) params.put("newBaseInfoFields", TextUtil.getDelimiterSeperatedString(",", needAdd));
				if(!Utils.isEmpty(needDelete)) params.put("delBaseInfoFields", TextUtil.getDelimiterSeperatedString(",", needDelete));
			}
		}else{
			if(!Utils.isEmpty(lists)){
				params.put("delBaseInfoFields", TextUtil.getDelimiterSeperatedString(",", lists));
			}
		}
	}

	
	public void setTitle(String titleName){
		View titleLayout = view.findViewById(R.id.view_title_layout);
		titleLayout.setVisibility(View.VISIBLE);
		TextView title = (TextView) view.findViewById(R.id.view_title_name);
		title.setText(titleName);
	}
	
	public  void setBasicInfoEntity(UserBasicInfo basicInfo,UserBasicInfo createBasicInfo){
		// One listener instance is shared by every row created below.
		onCheckListener = new BasicInfoCheckClickListener(new BasicInfoCheckClickListener.ChackBoxSelectCallBack() {
			
			@Override
			public void checked(final String fieldType, final boolean isCheck) {
				// The assignment re-reads identityId from the current identity. If it is 0 no card
				// exists yet, so one is created first and the save runs only in its success
				// callback. If creation fails, the checkbox change is never sent.
				if((identityId = DataUtil.getCurIdentityInfo().getIdentityId()) == 0){
					CreateNewsCardUtils.createNewsCard(context, new CreateNewsCardUtils.BaseListener() {
						
						@Override
						public void success(int identityId) {
							BasicAllInfoView.this.identityId = identityId;
							save(fieldType, isCheck);
						}
						
						@Override
						public void feid() {
						}
					});
				}else{
					save(fieldType, isCheck);
				}
			}
			
			private void save(final String fieldType, final boolean isCheck){
				AjaxParams params = new AjaxParams();
				// Uses the field identityId, which the success callback above may just have
				// replaced.
				params.put("identityBase.identityId", String.valueOf(identityId));
				setParam(params, fieldType, isCheck);
				new BaseHttpExcutor(
						new BaseTask() {
						public void onSuccess(String result, ProgressDialog dialog)throws BaseException {
							super.onSuccess(result, dialog);
						};
	
						public void onFailure(String strMsg, ProgressDialog dialog) {
							super.onFailure(strMsg, dialog);
						};
					}).exutorForGet(context, UrlConfig .getUrlPath(UrlConfig.IDENTITY_UPDATE), params);
			}
		});
		if(basicInfo != null){
			// -1 means no sex is set, so the row is shown empty; 0 is shown as female and any
			// other value as male.
			if(basicInfo.getSex() != -1){
				sexView = new BasicInfoChildView(context);
				sexView.setContent(localization.getLanguage("title_sex"),
						basicInfo.getSex() == 0 ? localization.getLanguage("female") : localization.getLanguage("male"), "sex");
				sexView.setCheckListener(onCheckListener);
				// A value in the identity's own info means the field is already shared, so it is
				// recorded in alreadyLists and the row is ticked. setCheckListener has to run
				// first because setChecked does nothing without a listener.
				if(createBasicInfo.getSex() != -1){
					
					alreadyLists.add("sex");
					sexView.setChecked();
				}
				groupLayout.addView(sexView);
			}else{
				sexView = new BasicInfoChildView(context);
				sexView.setContent(localization.getLanguage("title_sex"), "", "sex");
				sexView.setCheckListener(onCheckListener);
				groupLayout.addView(sexView);
			}
			sexView.setOnClickListener(context, mSexClickListener);
			
			// City code 0 means no city; a non-zero code is displayed through
			// TextUtil.getLocation.
			if(basicInfo.getCityCode() != 0 ){
				cityCodeView = new BasicInfoChildView(context);
				cityCodeView.setContent(localization.getLanguage("title_city"),
						TextUtil.getLocation(basicInfo.getCityCode()), "cityCode");
				cityCodeView.setCheckListener(onCheckListener);
				if(createBasicInfo.getCityCode() != 0){
					alreadyLists.add("cityCode");
					cityCodeView.setChecked();
				}
				groupLayout.addView(cityCodeView);
			}else{
				cityCodeView = new BasicInfoChildView(context);
				cityCodeView.setContent(localization.getLanguage("title_city"), "", "cityCode");
				cityCodeView.setCheckListener(onCheckListener);
				groupLayout.addView(cityCodeView);
			}
			cityCodeView.setOnClickListener(context, mCityClickListener);
		}
	}
	
	/**
	 * Field initializers run after super() but before the constructor body, so both listeners
	 * exist by the time initView reaches setBasicInfoEntity.
	 */
	public OnClickListener mSexClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
            // Passes the row's current text as "value"; request code 6 lets the hosting Activity
            // recognise the result.
            Intent i = new Intent(context, SelectSexActivity.class);
            i.putExtra("value", sexView.getContent());
            context.startActivityForResult(i, 6);
		}
	};
	
	public OnClickListener mCityClickListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
            Intent i = new Intent(context, SelectCityActivity.class);
            // Seeds the picker with the stored city code, not the row text; request code 9.
            i.putExtra("city_code", DataUtil.createBasicInfo().getCityCode());
            context.startActivityForResult(i, 9);
		}
	};

}
