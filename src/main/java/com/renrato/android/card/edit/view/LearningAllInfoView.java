/*
 * Shows the user's education entries as checkable rows in one card section, with the same
 * check-to-server flow as the interest section but with learning id parameters and a
 * single-selection check listener. initView loads the entries and the identity's own learning list
 * from DataUtil, builds a LearningInfoChildView per entry keyed by id, and pre-checks those whose
 * ids appear in both, recording them in alreadyLists. Each check change resolves the identity,
 * creating a card first when its id is 0, then sends an identity update GET with the ids chosen by
 * setParam. getLearningInfos and setUseLearningInfo read the checked rows back out.
 */
package com.renrato.android.card.edit.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.LearnDetailActivity;
import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.edit.listener.BasicInfoCheckClickListener;
import com.renrato.android.card.edit.listener.OtherCheckListener;
import com.renrato.android.card.edit.load.CreateNewsCardUtils;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.location.Localization;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.DensityUtil;
import com.renrato.android.util.TextUtil;
import com.renrato.android.util.Utils;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserLearningInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

public class LearningAllInfoView extends RelativeLayout {
	private Localization localization;
	private LayoutInflater inflater;
	private View view;
	private Activity context;
	private LinearLayout groupLayout;
	/**
	 * Entries shown as rows, loaded from DataUtil.createLearningInfo; when the list is non-empty
	 * the add button is hidden.
	 */
	public List<UserLearningInfo> userLearningInfo;
	public BasicInfoCheckClickListener onclickListener;
	/**
	 * Ids checked at load; setParam removes an id from it when that id is checked again, and
	 * nothing adds to it after initView.
	 */
	public List<String> alreadyLists=new ArrayList<String>();
	
	public int identityId;
	
	
	
	/**
	 * Index -1 marks a request with no existing row; both listeners start the detail screen with
	 * request code 1.
	 */
	private OnClickListener  addLearningClickListener=new  OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(context,LearnDetailActivity.class);
			intent.putExtra("index", -1);
			context.startActivityForResult(intent, 1);
		}
	};
	
	private OnClickListener  updateLearningClickListener=new  OnClickListener() {
		@Override
		public void onClick(View v) {
			// Needs the list position as an Integer tag and the UserLearningInfo under
			// update_identity_data_id; a view without the index tag fails on unboxing.
			int index=(Integer)v.getTag();
			UserLearningInfo info=(UserLearningInfo) v.getTag(R.id.update_identity_data_id);
			Intent intent=new Intent(context,LearnDetailActivity.class);
			intent.putExtra("school_name", info.getSchoolName());
			intent.putExtra("school_in_year", info.getSchoolInYear());
			intent.putExtra("school_type", info.getSchoolType());
			intent.putExtra("department", info.getDepartment());
			intent.putExtra("remarks", info.getRemarks());
			intent.putExtra("index", index);
			context.startActivityForResult(intent, 1);
		}
	};
	
	
	
	
	
	public LinearLayout getGroupLayouts(){
		return groupLayout;
	}


	public LearningAllInfoView(Activity context) {
		super(context);
		initView(context);
	}

	
	
	public void initView(Activity context){
		this.context=context;
	   IdentityInfo identityInfo=DataUtil.getCurIdentityInfo();
		identityId=identityInfo.getIdentityId();
		List<UserLearningInfo> editableLearnings=DataUtil.createLearningInfos(identityId);//本地已选的学习信息
		userLearningInfo=DataUtil.createLearningInfo();
		localization = MingxinpianApp.getLocalization();
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.card_view_child, null);
		view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		Button bt=(Button)view.findViewById(R.id.show_name_add_bt);
		bt.setVisibility(View.VISIBLE);
		bt.setOnClickListener(addLearningClickListener);
		groupLayout=(LinearLayout) view.findViewById(R.id.show_name_group);
		// A non-empty list hides the add button and pads the row group by 10dp, converted to
		// pixels, on every side but the bottom.
		if (userLearningInfo != null&&!userLearningInfo.isEmpty()) {
			bt.setVisibility(View.GONE);
			float now = DensityUtil.dip2px(context,10);
			groupLayout.setPadding((int)now, (int)now, (int)now, 0);
		}
		addView(view);
		// Sets a fixed section title before any row is built.
		setTitle("\u6559\u80b2");
		setLearningInfoEntity(userLearningInfo,editableLearnings);
	}
	
	private void setLearningInfoEntity(List<UserLearningInfo> userLearningInfo,List<UserLearningInfo> editableLearnings) {
		onclickListener=new OtherCheckListener(new BasicInfoCheckClickListener.ChackBoxSelectCallBack() {
			@Override
			public void checked(final String fieldType ,final boolean isCheck) {
				// Unlike the interest view, this re-reads the id from DataUtil on every change and
				// stores it in the field; if card creation ends in feid the change is dropped.
				if ((identityId = DataUtil.getCurIdentityInfo().getIdentityId()) == 0) {
					CreateNewsCardUtils.createNewsCard(context, new CreateNewsCardUtils.BaseListener() {
						@Override
						public void success(int identityId) {
							LearningAllInfoView.this.identityId = identityId;
							save(fieldType, isCheck);
						}
						@Override
						public void feid() {}
					});
				} else {
					save(fieldType, isCheck);
				}
			}
			// Sends one GET with the identity id and the ids from setParam; both task callbacks
			// only defer to BaseTask.
			private void save(String fieldType, boolean isCheck) {
				AjaxParams ajaxParams = new AjaxParams();
				ajaxParams.put("identityBase.identityId",String.valueOf(identityId));
				setParam(ajaxParams,fieldType, isCheck);
				BaseHttpExcutor baseHttpExcutor=new BaseHttpExcutor(new BaseTask(){
					@Override
					public void onSuccess(String t,ProgressDialog progressDialog)throws BaseException {
						super.onSuccess(t, progressDialog);
					}

					@Override
					public void onFailure(String strMsg,ProgressDialog progressDialog) {
						super.onFailure(strMsg, progressDialog);
					}
				});
				baseHttpExcutor.exutorForGet(context, UrlConfig.getUrlPath(UrlConfig.IDENTITY_UPDATE), ajaxParams);
			}
		
		});
		// Set before any row exists, since initContactView hands this same listener to each row.
		onclickListener.setRodie(true);//单选的
		// An empty list hides the row group; a row added later through initContactView shows it
		// again.
		if (userLearningInfo == null || userLearningInfo.isEmpty()){
			groupLayout.setVisibility(View.GONE);
			return;
		}
		groupLayout.setVisibility(View.VISIBLE);
		for (int i = 0; i <userLearningInfo.size(); i++) {
			UserLearningInfo learningInfo=userLearningInfo.get(i);
			// Row index i becomes the position tag read by updateLearningClickListener.
			initContactView(learningInfo.getSchoolName(),learningInfo.getSchoolInYear(),learningInfo.getDepartment(),String.valueOf(learningInfo.getId()),learningInfo,false,i);
		}  
		// Ids with no matching row are ignored; an id listed twice is recorded in alreadyLists
		// twice.
		if(editableLearnings!=null&&!editableLearnings.isEmpty()){
			for (int i = 0; i < editableLearnings.size(); i++) {
				UserLearningInfo learningTemp=editableLearnings.get(i);
				if(learningTemp!=null){
					String str=String.valueOf(learningTemp.getId());
					LearningInfoChildView view=views.get(str);
					if(view!=null){
						alreadyLists.add(str);
						view.setChecked();
					}
				}
			   
			}
		}
		
	}
	
	/**
	 * Field initializers run before the constructor body, so this map exists when initView fills
	 * it, even though it is declared after its first use.
	 */
	private Map<String, LearningInfoChildView> views=new HashMap<String, LearningInfoChildView>();
	
	/**
	 * Requires onclickListener from setLearningInfoEntity. An empty or null year is shown as an
	 * empty string; a repeated contactType replaces the map entry but keeps both rows in the
	 * layout.
	 */
	public LearningInfoChildView initContactView(String schoolName,String schoolYear,String department,String contactType,final UserLearningInfo userLearningInfo,boolean checked,int i) {
		LearningInfoChildView learningInfoChildView = new LearningInfoChildView(context);
		learningInfoChildView.setCheckListener(onclickListener);
		if (!TextUtils.isEmpty(schoolYear)) {
			learningInfoChildView.setContent(schoolName, department, schoolYear, contactType);
		} else {
			learningInfoChildView.setContent(schoolName, department, "", contactType);
		}
		if(checked){
			learningInfoChildView.setChecked();
		}
		learningInfoChildView.setUserLearningInfo(userLearningInfo);
		groupLayout.addView(learningInfoChildView);
		views.put(contactType, learningInfoChildView);
		learningInfoChildView.setItemClickListener(updateLearningClickListener,userLearningInfo,i);
		if(groupLayout.getVisibility()==View.GONE){
			groupLayout.setVisibility(View.VISIBLE);
		}
		return learningInfoChildView;
	}
	
	
	
	/**
	 * contactType must already be a key in views, or the lookup returns null and setContent fails;
	 * a true checked flag checks the row, but false never unchecks it.
	 */
	public LearningInfoChildView updateCotactView(String schoolName,String schoolYear,String department,String contactType,final UserLearningInfo userLearningInfo,boolean checked){
		LearningInfoChildView temp = views.get(contactType);
		if (!TextUtils.isEmpty(schoolYear)) {
			temp.setContent(schoolName, department, schoolYear, contactType);
		} else {
			temp.setContent(schoolName, department, "", contactType);
		}
		if(checked){
			temp.setChecked();
		}
		temp.setUserLearningInfo(userLearningInfo);
		temp.invalidate();
		return temp;
	}
	
	/**
	 * Clears the list from DataUtil.createLearningInfos and refills it, in layout order, with each
	 * checked row's entry; every child of groupLayout must be a LearningInfoChildView or the cast
	 * fails.
	 */
	public void setUseLearningInfo() {
		 List<UserLearningInfo> userLearningInfos=DataUtil.createLearningInfos(identityId);
		 userLearningInfos.clear();
		 LinearLayout linearLayout=getGroupLayouts();
		 int size=linearLayout.getChildCount();
		 for(int i=0;i<size;i++){
			 LearningInfoChildView learningInfoChildView=(LearningInfoChildView)linearLayout.getChildAt(i);
			 if(learningInfoChildView.isChecked()){
				 userLearningInfos.add(learningInfoChildView.getUserLearningInfo());
			 }
		 }
	}


	
	/**
	 * 设置标题
	 * @param name
	 */
	public void setTitle(String name){
		view.findViewById(R.id.view_title_layout).setVisibility(View.VISIBLE);
		TextView titleName=(TextView)view.findViewById(R.id.view_title_name);
		titleName.setText(name);
	}
	
	
	
	
	/**
	 * Same id logic as the interest view, under learning id keys. With alreadyLists [12], checking
	 * 15 sends new 15 and del 12, while 12 stays in the list; checking 12 after that removes 12
	 * from the list and sends neither key.
	 */
	public void setParam(AjaxParams ajaxParams,String newType,boolean isCheck){
		List<String> currentBasicList = new ArrayList<String>();
		currentBasicList.add(newType);
		if(isCheck){//勾上
			if(Utils.isEmpty(alreadyLists)&&!Utils.isEmpty(currentBasicList)){//原先没有有就加 
				ajaxParams.put("newUserLearningIds", TextUtil.getDelimiterSeperatedString(",",currentBasicList));
			}
			else if(!Utils.isEmpty(alreadyLists)&&Utils.isEmpty(currentBasicList)){//原先有现在没有就删
				ajaxParams.put("delUserLearningIds", TextUtil.getDelimiterSeperatedString(",",alreadyLists));
			}
			else if(!Utils.isEmpty(alreadyLists)&&!Utils.isEmpty(currentBasicList)){
				List<String> newBasicList=new ArrayList<String>();
				for(String temp:currentBasicList){//有就找到相同的删除剩余你就是要新加的
					if(alreadyLists.contains(temp)){
						alreadyLists.remove(temp);
						continue;
					}
					newBasicList.add(temp);
				}
			   //剩下的新加
				if(!Utils.isEmpty(newBasicList)){
					ajaxParams.put("newUserLearningIds", TextUtil.getDelimiterSeperatedString(",",newBasicList));
				}
			   //原先选中的要删除
			   if (!Utils.isEmpty(alreadyLists)) {
				   ajaxParams.put("delUserLearningIds", TextUtil.getDelimiterSeperatedString(",",alreadyLists));
				}
			}
		}
		else{
			// This path neither reads nor changes alreadyLists.
			if(!Utils.isEmpty(currentBasicList)){//原先有现在没有就删
				ajaxParams.put("delUserLearningIds", TextUtil.getDelimiterSeperatedString(",",currentBasicList));
			}
		}
		
	}
	
	
	
	/**
	 * Returns the first checked row's entry, or null when none is checked. HashMap order is
	 * unspecified, so if more than one row is checked the pick need not match screen order.
	 */
	public UserLearningInfo getLearningInfos(){
     UserLearningInfo  userLearningInfos=null;
     Iterator< LearningInfoChildView> iterator=views.values().iterator();
     while(iterator.hasNext()){
    	 LearningInfoChildView view=iterator.next();
    	 if(view.isChecked()){
    		 userLearningInfos=view.getUserLearningInfo();
    		 break;
    	 }
     }
	 return userLearningInfos;
	}
}
