/*
 * Shows the current identity's interests as checkable rows in one card section and sends each
 * check change to the server. initView reads the identity and the user's interest list through
 * DataUtil and builds one BasicInfoChildView per interest via initContactView. It then pre-checks
 * rows whose ids also appear in the identity's own interest list, recording those ids in
 * alreadyLists. All rows share one OtherCheckListener whose callback first creates a card when
 * identityId is 0, then uses setParam to turn the change into add and delete id parameters for an
 * identity update GET. setUserInterestInfo later copies the checked rows back into the list
 * DataUtil returns.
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

import com.renrato.android.InterestDetailActivity;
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
import com.renrato.android.util.TextUtil;
import com.renrato.android.util.Utils;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserDetailInfo;
import com.renrato.type.UserInterestInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

public class InterastAllInfoView extends RelativeLayout{
	private Localization localization;
	private LayoutInflater inflater;
	private View view;
	private Activity context;
	private LinearLayout groupLayout;
	/**
	 * Rows keyed by the interest id string passed as contactType; a repeated id replaces the map
	 * entry while both rows stay in groupLayout.
	 */
	private Map<String, BasicInfoChildView> views=new HashMap<String, BasicInfoChildView>();
	
	public BasicInfoCheckClickListener onclickListener;
	public List<UserInterestInfo> userInterestInfos;
	
	/**
	 * Ids checked when the view was built; setParam reads it to choose add and delete parameters
	 * and removes an id once that id is checked again, but nothing here adds to it after initView.
	 */
	public List<String> alreadyLists=new ArrayList<String>();
	
	/**
	 * Zero means no card exists yet for this identity; the check callback then creates one and
	 * stores the returned id here before saving.
	 */
	public int identityId;
	public InterastAllInfoView(Activity context) {
		super(context);
		
		initView(context);
	}
	
	
	/**
	 * Must run before any other method, since it sets context, identityId, view and groupLayout,
	 * which they all use; the constructor calls it once.
	 */
	public void initView(Activity context){
		this.context=context;
       IdentityInfo identityInfo=DataUtil.getCurIdentityInfo();
		identityId=identityInfo.getIdentityId();
		// Ids from this list decide which rows start checked, in the second loop of
		// setInterestInfoEntity.
		List<UserInterestInfo> editableUserLearnings=DataUtil.createInterestInfos(identityId);
		UserDetailInfo userLearningInfo=DataUtil.getUserDetailInfo();
		// With no user detail, userInterestInfos stays null and setInterestInfoEntity returns
		// before building any row.
		if(userLearningInfo!=null){
			userInterestInfos=userLearningInfo.getUserInterestInfos();
		}
		
		localization = MingxinpianApp.getLocalization();
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.card_view_child, null);
		Button bt=(Button)view.findViewById(R.id.show_name_add_bt);
		bt.setVisibility(View.VISIBLE);
		bt.setOnClickListener(addLearningClickListener);
		groupLayout=(LinearLayout) view.findViewById(R.id.show_name_group);
		addView(view);
		setInterestInfoEntity(userInterestInfos,editableUserLearnings);	
		
	}
	
	/**
	 * As a field initializer this exists before the constructor body runs, so initView can attach
	 * it to the add button; index -1, unlike the row index sent on a row tap, marks a request with
	 * no existing row.
	 */
	private OnClickListener addLearningClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intent=new Intent(context,InterestDetailActivity.class);
			intent.putExtra("index", -1);
			context.startActivityForResult(intent, 4);
		}
	};
	
	private OnClickListener updateLearningClickListener=new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The tapped view must carry its list position as an Integer tag and its
			// UserInterestInfo under update_identity_data_id; a missing index tag fails on
			// unboxing.
			int index=(Integer)arg0.getTag();
			UserInterestInfo userInterestInfo=(UserInterestInfo) arg0.getTag(R.id.update_identity_data_id);
			Intent intent=new Intent(context,InterestDetailActivity.class);
			intent.putExtra("name", userInterestInfo.getName());
			intent.putExtra("remarks", userInterestInfo.getRemarks());
			intent.putExtra("index", index);
			context.startActivityForResult(intent, 4);
		}
	};
	

	/**
	 * The check listener is built before the empty-list return, so onclickListener is set even
	 * when no row is shown.
	 */
	private void setInterestInfoEntity(List<UserInterestInfo> userInterestInfos,List<UserInterestInfo> editableUserLearnings) {
		onclickListener=new OtherCheckListener(new BasicInfoCheckClickListener.ChackBoxSelectCallBack() {
			@Override
			public void checked(final String fieldType ,final boolean isCheck) {
				// This tests the cached field, read once in initView or stored after card
				// creation; if creation ends in feid the change is dropped without saving.
				if (identityId == 0) {
					CreateNewsCardUtils.createNewsCard(context, new CreateNewsCardUtils.BaseListener() {
						@Override
						public void success(int identityId) {
							InterastAllInfoView.this.identityId = identityId;
							save(fieldType, isCheck);
						}
						@Override
						public void feid() {}
					});
				} else {
					save(fieldType, isCheck);
				}
			}
			
			// Each change sends one GET with the identity id plus the ids from setParam; both task
			// callbacks only defer to BaseTask, so nothing in this view changes on success or
			// failure.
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
		if (userInterestInfos == null || userInterestInfos.isEmpty())return;
		for (int i = 0; i <userInterestInfos.size(); i++) {
			UserInterestInfo userInterestInfo=userInterestInfos.get(i);
			// Row index i becomes the position later read back from the tag in
			// updateLearningClickListener.
			initContactView(userInterestInfo.getName(),userInterestInfo.getRemarks(),String.valueOf(userInterestInfo.getId()),userInterestInfo,false,i);
		}
		// Ids from the editable list with no matching row are ignored; an id listed twice is
		// appended to alreadyLists twice.
		if(editableUserLearnings!=null&&!editableUserLearnings.isEmpty()){
			for (int i = 0; i < editableUserLearnings.size(); i++) {
				UserInterestInfo temp=editableUserLearnings.get(i);
				if(temp!=null){
					String str=String.valueOf(temp.getId());
					BasicInfoChildView  view=views.get(str);
					if(view!=null){
						alreadyLists.add(str);
						view.setChecked();
					}
				}
			   
			}
		}
		
	}
	
	/**
	 * Edits an existing row in place: contactType must already be a key in views, or the lookup
	 * yields null and setContent fails. A true checked flag checks the row, but false never
	 * unchecks it.
	 */
	public BasicInfoChildView updateCotactView(String name,String content,String contactType,UserInterestInfo userInterestInfo,boolean checked){
		BasicInfoChildView basicInfoChildView = views.get(contactType);
		// Empty or null content is shown as an empty string.
		if (!TextUtils.isEmpty(content)) {
			basicInfoChildView.setContent(name, content,contactType);
		} else {
			basicInfoChildView.setContent(name,"",contactType);
		}
		if(checked){
			basicInfoChildView.setChecked();
		}
		basicInfoChildView.setUserInterestInfo(userInterestInfo);
		basicInfoChildView.setEditNotFoucuseble();
		basicInfoChildView.invalidate();
		return basicInfoChildView;
	}
	
	
	
	
	/**
	 * Builds one row, wires it to the shared check listener and appends it to groupLayout, so
	 * setInterestInfoEntity must have set onclickListener first.
	 */
	public BasicInfoChildView initContactView(String name,String content,String contactType,final UserInterestInfo userInterestInfo,boolean checked,int i) {
		BasicInfoChildView basicInfoChildView = new BasicInfoChildView(context);
		basicInfoChildView.setCheckListener(onclickListener);
		basicInfoChildView.setEditNotFoucuseble();
		if (!TextUtils.isEmpty(content)) {
			basicInfoChildView.setContent("", name, contactType);
		} else {
			basicInfoChildView.setContent("", name,contactType);
		}
		
		if(checked){
			basicInfoChildView.setChecked();
		}
		basicInfoChildView.setUserInterestInfo(userInterestInfo);
		basicInfoChildView.setEditNotFoucuseble();
		groupLayout.addView(basicInfoChildView);
		views.put(contactType, basicInfoChildView);
		basicInfoChildView.setItemClickListener(updateLearningClickListener,userInterestInfo,i);
		return basicInfoChildView;
	}
	
	public LinearLayout getGroupLayouts(){
		return groupLayout;
	}
	
	/**
	 * 设置参数
	 * @param ajaxParams
	 * @param newType
	 * @param isCheck
	 */
	public void setParam(AjaxParams ajaxParams,String newType,boolean isCheck){
		// Builds add/delete parameters for one toggled id, taking alreadyLists as the ids checked
		// at load. Checking 7 with alreadyLists empty sends newUserInterestIds 7; with
		// alreadyLists [3, 7] it removes 7 from the list and sends only delUserInterestIds 3; with
		// [3] it sends new 7 and del 3.
		List<String> currentBasicList = new ArrayList<String>();
		// The list always holds exactly one entry, newType, even when newType is null.
		currentBasicList.add(newType);
		if(isCheck){//勾上
			if(Utils.isEmpty(alreadyLists)&&!Utils.isEmpty(currentBasicList)){//原先没有有就加 
				ajaxParams.put("newUserInterestIds", TextUtil.getDelimiterSeperatedString(",",currentBasicList));
			}
			else if(!Utils.isEmpty(alreadyLists)&&Utils.isEmpty(currentBasicList)){//原先有现在没有就删
				ajaxParams.put("delUserInterestIds", TextUtil.getDelimiterSeperatedString(",",alreadyLists));
			}
			else if(!Utils.isEmpty(alreadyLists)&&!Utils.isEmpty(currentBasicList)){
				List<String> newBasicList=new ArrayList<String>();
				for(String temp:currentBasicList){//有就找到相同的删除剩余你就是要新加的
					if(alreadyLists.contains(temp)){
						// Removing the matched id changes the shared alreadyLists, so later calls
						// no longer count that id as checked at load.
						alreadyLists.remove(temp);
						continue;
					}
					newBasicList.add(temp);
				}
			   //剩下的新加
				if(!Utils.isEmpty(newBasicList)){
					ajaxParams.put("newUserInterestIds", TextUtil.getDelimiterSeperatedString(",",newBasicList));
				}
			   //原先选中的要删除
			   if (!Utils.isEmpty(alreadyLists)) {
				   // Previously checked ids that remain are sent for deletion together with the
				   // new id.
				   ajaxParams.put("delUserInterestIds", TextUtil.getDelimiterSeperatedString(",",alreadyLists));
				}
			}
		}
		else{
			// This path neither reads nor changes alreadyLists.
			if(!Utils.isEmpty(currentBasicList)){//原先有现在没有就删
				// Unchecking sends the single id under delUserInterestIds.
				ajaxParams.put("delUserInterestIds", TextUtil.getDelimiterSeperatedString(",",currentBasicList));
			}
		}

	}
	
	
	/**
	 * 设置标题
	 * @param name
	 */
	public void setTitle(String name){
		// Looks inside the view inflated by initView, so it can be called any time after
		// construction.
		view.findViewById(R.id.view_title_layout).setVisibility(View.VISIBLE);
		TextView titleName=(TextView)view.findViewById(R.id.view_title_name);
		titleName.setText(name);
	}
	
	
	/**
	 * Clears the list returned by DataUtil.createInterestInfos and refills it, in layout order,
	 * with the UserInterestInfo of each checked row. Every child of groupLayout must be a
	 * BasicInfoChildView or the cast fails.
	 */
	public void setUserInterestInfo(){
		List<UserInterestInfo> userInterestInfos=DataUtil.createInterestInfos(identityId);
		userInterestInfos.clear();
		LinearLayout linearLayout=getGroupLayouts();
		int size=linearLayout.getChildCount();
		for(int i=0;i<size;i++){
			BasicInfoChildView interestChildView=(BasicInfoChildView)linearLayout.getChildAt(i);
			if(interestChildView.isChecked()){
				userInterestInfos.add(interestChildView.getUserInterestInfo());
			}
		}
	   
	}
	
}
