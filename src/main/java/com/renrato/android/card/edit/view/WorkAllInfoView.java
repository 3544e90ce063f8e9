/*
 * Builds a panel listing the current identity's work entries in two groups: full-time jobs in one,
 * and part-time entries shown as organizations in the other. Each row is a checkable child view
 * keyed by its entry's id string. On construction it reads the identity and user details from
 * DataUtil, inflates the layout, adds a row for every entry marked current, and pre-checks rows
 * whose ids appear in the identity's own work list. Toggling a checkbox sends a GET to the
 * identity update endpoint with new and deleted ids diffed against the alreadyLists fields,
 * creating a card first when the identity id is 0. Add and row taps open detail activities for a
 * result, and the public init, update and delete methods add, refresh or drop rows by id.
 */
package com.renrato.android.card.edit.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renrato.android.OrganizationDetailActivity;
import com.renrato.android.R;
import com.renrato.android.WorkDetailActivity;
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
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserDetailInfo;
import com.renrato.type.UserWorkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class WorkAllInfoView extends RelativeLayout{
	
	private LinearLayout groupLayout;
	private LinearLayout organGroupLayout;
	/**
	 * Full-time rows keyed by String.valueOf(work id); putting the same key again replaces the map
	 * entry but leaves the earlier view in groupLayout.
	 */
	private Map<String, BaseCommontiew> views = new HashMap<String, BaseCommontiew>();
	/**
	 * Part-time (organization) rows, keyed the same way as views.
	 */
	private Map<String, BaseCommontiew> views1 = new HashMap<String, BaseCommontiew>();

	private Activity context;
	private List<UserWorkInfo> userWorkInfos;
	private Localization localization;
	/**
	 * Identity that update requests target; it is rewritten on every checkbox change, either from
	 * DataUtil or from a newly created card.
	 */
	public int identityId;
	public BasicInfoCheckClickListener onclickListener;
	public BasicInfoCheckClickListener onorganClickListener;
	/**
	 * Ids of full-time entries that were pre-checked when the view was built; setParam reads this
	 * list and removes an id from it when that id is checked again.
	 */
	public List<String> alreadyLists = new ArrayList<String>();
	/**
	 * The same kind of list for part-time entries, used by setOrganParams.
	 */
	public List<String> alreadyLists1 = new ArrayList<String>();

	
	public WorkAllInfoView(Activity context){
		super(context);
		initView(context);
	}

	public void initView(Activity activity) {
		this.context = activity;
		IdentityInfo identityInfo = DataUtil.getCurIdentityInfo();
		identityId = identityInfo.getIdentityId();
		// The identity's own work list, used only to pre-check rows; the rows themselves come from
		// the user details below, and that list stays null when there are no details.
		List<UserWorkInfo> userWorkInfos1 = DataUtil.createWorkInfos(identityId);
		UserDetailInfo userDetailInfo = DataUtil.getUserDetailInfo();
		if (userDetailInfo != null)
			userWorkInfos = userDetailInfo.getUserWorkInfos();
		localization = MingxinpianApp.getLocalization();
		// The child layout is inflated without a parent and given match-parent width and
		// wrap-content height before it is added to this RelativeLayout.
		View itemView = View.inflate(activity, R.layout.work_info_view_child, null);
		RelativeLayout.LayoutParams paras = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		itemView.setLayoutParams(paras);
		Button button = (Button) itemView.findViewById(R.id.show_name_add_bt);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(addWorkClickListener);
		
		Button button1 = (Button) itemView.findViewById(R.id.orgin_show_name_add_bt);
		button1.setVisibility(View.VISIBLE);
		button1.setOnClickListener(addOgrinClickListener);
		groupLayout = (LinearLayout) itemView.findViewById(R.id.show_name_group);
		organGroupLayout = (LinearLayout) itemView.findViewById(R.id.orgin_show_name_group);

		// With existing entries, the add-work button is hidden and the job list gets 10dp padding
		// on the left, top and right; the organization add button stays visible in both cases.
		if (userWorkInfos != null&&!userWorkInfos.isEmpty()) {
			button.setVisibility(View.GONE);
			groupLayout.setPadding(DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10), 0);
		}
		addView(itemView);
		// Both check listeners are created inside setWorkInfoEntity, so rows built through
		// initContactView or initOrginView before this call would receive null listeners.
		setWorkInfoEntity(userWorkInfos, userWorkInfos1);
		
	}
	
	public LinearLayout getGroupLayouts(){
		return groupLayout;
	}
	public LinearLayout getOrganGroupLayouts(){
		return organGroupLayout;
	}
	/**
	 * 初始化工作与兼职信息
	 * 
	 */
	private void setWorkInfoEntity(List<UserWorkInfo> userWorkInfos,List<UserWorkInfo> userWorkInfos1) {
		
		// Check callback for full-time rows; it receives the row's field value, which setParam
		// treats as the work id, along with the new checked state.
		onclickListener = new OtherCheckListener(new BasicInfoCheckClickListener.ChackBoxSelectCallBack() {
			
			@Override
			public void checked(final String fieldType, final boolean isCheck) {
				// The assignment refreshes the field from the current identity before testing it.
				// A value of 0 means no card exists yet, so one is created and the save runs only
				// from its success callback; on failure the change is dropped.
				if ((identityId = DataUtil.getCurIdentityInfo().getIdentityId()) == 0) {
					CreateNewsCardUtils.createNewsCard(context, new CreateNewsCardUtils.BaseListener() {
						
						@Override
						public void success(int identiy) {
							identityId = identiy;
							save(fieldType, isCheck);

						}
						
						@Override
						public void feid() {
							
						}
					});
				} else {
					save(fieldType, isCheck);
					
				}
			}

			// Sends the change for the identity id captured at this point, so a card created in
			// the step above is used.
			private void save(String fieldType, boolean isCheck) {
				AjaxParams params = new AjaxParams();
				params.put("identityBase.identityId", String.valueOf(identityId));
				setParam(params,fieldType,isCheck);
				// The response is handled only by BaseTask's defaults, and the result does not
				// update alreadyLists.
				new BaseHttpExcutor(new BaseTask() {
					
					@Override
					public void onSuccess(String result, final ProgressDialog dialog) throws BaseException {
						super.onSuccess(result, dialog);
					}
					
					@Override
					public void onFailure(String strMsg, ProgressDialog dialog) {
						super.onFailure(strMsg, dialog);
						
					}
				}).exutorForGet(context,UrlConfig.getUrlPath(UrlConfig.IDENTITY_UPDATE),params);
				
				
			}
		});
		onclickListener.setRodie(true);
		
		// Same flow as the job listener, except that parameters are built with setOrganParams.
		onorganClickListener = new OtherCheckListener(new BasicInfoCheckClickListener.ChackBoxSelectCallBack() {
			
			@Override
			public void checked(final String fieldType, final boolean isCheck) {
				if ((identityId = DataUtil.getCurIdentityInfo().getIdentityId()) == 0) {
					CreateNewsCardUtils.createNewsCard(context, new CreateNewsCardUtils.BaseListener() {
						
						@Override
						public void success(int identiy) {
							identityId = identiy;
							save(fieldType, isCheck);
							
						}
						
						@Override
						public void feid() {
							
						}
					});
				} else {
					save(fieldType, isCheck);
					
				}
			}
			
			private void save(String fieldType, boolean isCheck) {
				AjaxParams params = new AjaxParams();
				params.put("identityBase.identityId", String.valueOf(identityId));
				setOrganParams(params,fieldType,isCheck);
				new BaseHttpExcutor(new BaseTask() {
					
					@Override
					public void onSuccess(String result, final ProgressDialog dialog) throws BaseException {
						super.onSuccess(result, dialog);
					}
					
					@Override
					public void onFailure(String strMsg, ProgressDialog dialog) {
						super.onFailure(strMsg, dialog);
						
					}
				}).exutorForGet(context,UrlConfig.getUrlPath(UrlConfig.IDENTITY_UPDATE),params);
				
				
			}
		});
		
		// With no entries at all, the else branch is skipped, so the pre-check pass below never
		// runs either.
		if (userWorkInfos == null || userWorkInfos.isEmpty()) {
			groupLayout.setVisibility(View.GONE);
		} else {
			for(int i = 0 ; i< userWorkInfos.size();i++){
				UserWorkInfo userWorkInfo = userWorkInfos.get(i);
				// Only entries with getCurrented() == 1 get a row. The index i is still the
				// position in the full list, and it becomes the index extra sent when the row is
				// tapped.
				if (userWorkInfo.getCurrented() == 1) {
					// A getParttime() value of 1 routes the entry to the organization group; any
					// other value sends it to the job group.
					if (userWorkInfo.getParttime() == 1) {
						initOrginView(userWorkInfo.getCompanyName(), String.valueOf(userWorkInfo.getId()),userWorkInfo,false,i);
					}else{
						initContactView(userWorkInfo.getCompanyName(),userWorkInfo.getPositionName(), String.valueOf(userWorkInfo.getId()),userWorkInfo,false,i);
					}
					
				}
			}
			
			
			
			//显示已选工作的选中状态
			if (userWorkInfos1 == null || userWorkInfos1.isEmpty()) {
				return ;
			}
			// Pre-check pass: each id is looked up only in the map that matches its part-time
			// flag.
			for (int i = 0; i < userWorkInfos1.size(); i++) {

				UserWorkInfo userWorkInfo = userWorkInfos1.get(i);
				if(userWorkInfo != null){
					String workId = String.valueOf(userWorkInfo.getId());
					BaseCommontiew nameChildView = null;
					if (userWorkInfo.getParttime() == 1) {
						nameChildView = views1.get(workId);		
					}else{
						nameChildView = views.get(workId);
					}
					
					// Ids with no matching row are skipped. Matched part-time ids go into
					// alreadyLists1, which setOrganParams diffs against, the others into alreadyLists.
					if (nameChildView != null) {
						(userWorkInfo.getParttime() == 1 ? alreadyLists1 : alreadyLists).add(workId);
						nameChildView.setChecked();
					}
					
				}
				
			}
			
		}
	}
	
	/**
	 * Adds a job row showing the company and the position, using an empty string when the position
	 * is empty. The row is registered under type in views and bound to updateWorkClickListener
	 * with index i. groupLayout is re-shown because setWorkInfoEntity hides it when the list is
	 * empty.
	 */
	public BaseCommontiew initContactView(String organName,String position, String type,final UserWorkInfo userWorkInfo,boolean isCheck,int i) {
		
		CompanyInfoChildView baseCommontiew;
		baseCommontiew = new CompanyInfoChildView(context);
		baseCommontiew.setCheckListener(onclickListener);
		if (!TextUtils.isEmpty(position)) {
			baseCommontiew.setContent(organName, position, type);
		}else{
			baseCommontiew.setContent(organName, "", type);
		}
		if (isCheck) {
			baseCommontiew.setChecked();
		}
		baseCommontiew.setUserWorkInfo(userWorkInfo);
		groupLayout.addView(baseCommontiew);
		views.put(type, baseCommontiew);
		
		
		baseCommontiew.setItemClickListener(updateWorkClickListener,userWorkInfo,i);
		if (groupLayout.getVisibility() == View.GONE) {
			  groupLayout.setVisibility(View.VISIBLE);
		}
		return baseCommontiew;
		
	}
	
	/**
	 * Adds an organization row with the name in the second content slot and editing made
	 * non-focusable, registers it in views1, and binds both the tap and long-press handlers.
	 */
	public BaseCommontiew initOrginView(String organName, String type,final UserWorkInfo userWorkInfo,boolean isCheck,int i) {
		
		BasicInfoChildView baseCommontiew1;
		baseCommontiew1 = new BasicInfoChildView(context);
		baseCommontiew1.setCheckListener(onorganClickListener);
		baseCommontiew1.setEditNotFoucuseble();
		if (!TextUtils.isEmpty(organName)) {
			baseCommontiew1.setContent("", organName, type);
		}else{
			baseCommontiew1.setContent("", "", type);
		}
		if (isCheck) {
			baseCommontiew1.setChecked();
		}
		baseCommontiew1.setUserWorkInfo(userWorkInfo);
		organGroupLayout.addView(baseCommontiew1);
		views1.put(type, baseCommontiew1);
		
		
		baseCommontiew1.setItemClickListener(updateOgrinClickListener,userWorkInfo,i);
		baseCommontiew1.setItemLongClickListener(onOgrinLongClickListener);
		if (organGroupLayout.getVisibility() == View.GONE) {
			organGroupLayout.setVisibility(View.VISIBLE);
		}
		return baseCommontiew1;
		
	}
	
	/**
	 * Refreshes an existing job row in place. type must already be a key in views, because a
	 * missing key yields null and setContent then throws. Passing isCheck false leaves the current
	 * checked state as it is rather than clearing it.
	 */
	public  BaseCommontiew  updateCotactView(String organName,String position, String type,final UserWorkInfo userWorkInfo,boolean isCheck) {
		CompanyInfoChildView baseCommontiew = (CompanyInfoChildView) views.get(type);
		
		if (!TextUtils.isEmpty(position)) {
			baseCommontiew.setContent(organName, position, type);
		}else{
			baseCommontiew.setContent(organName, "", type);
		}
		if (isCheck) {
			baseCommontiew.setChecked();
		}
		baseCommontiew.setUserWorkInfo(userWorkInfo);
		
		baseCommontiew.invalidate();
		return baseCommontiew;
	}
	/**
	 * Organization counterpart of updateCotactView, with the same precondition that type is
	 * already a key in views1.
	 */
	public  BaseCommontiew  updateOrganView(String organName, String type,final UserWorkInfo userWorkInfo,boolean isCheck) {
		BasicInfoChildView baseCommontiew1 = (BasicInfoChildView) views1.get(type);
			
			if (!TextUtils.isEmpty(organName)) {
				baseCommontiew1.setContent("", organName, type);
			}else{
				baseCommontiew1.setContent("", "", type);
			}
			if (isCheck) {
				baseCommontiew1.setChecked();
			}
			baseCommontiew1.setUserWorkInfo(userWorkInfo);
		
		baseCommontiew1.invalidate();
		return baseCommontiew1;
	}
	
	
	/**
	 * Detaches the row registered under type and returns it, hiding the organization group once it
	 * has no children left.
	 */
	public  BaseCommontiew  deleteOrganView(String type) {
		BasicInfoChildView baseCommontiew1 = (BasicInfoChildView) views1.get(type);
		organGroupLayout.removeView(baseCommontiew1);
		if(organGroupLayout.getChildCount() == 0){
			organGroupLayout.setVisibility(View.GONE);
		}
		return baseCommontiew1;
	}

	/**
	 * Builds the id parameters for a job checkbox change. currentBasicList always holds exactly
	 * baseValue, so it is never empty and only the first and third checked branches can run.
	 */
	public void setParam(AjaxParams params,
			String baseValue,
			boolean isCheck) {
		// This is the field itself, not a copy, so the remove below changes alreadyLists for every
		// later call.
		List<String> alreadyBasicList = alreadyLists;
		List<String> currentBasicList = new ArrayList<String>();
		currentBasicList.add(baseValue);
		if (isCheck) {
			// Example: alreadyLists is empty and "9" is checked, so newUserWorkIds is built from
			// ["9"] and nothing is deleted.
			if (Utils.isEmpty(alreadyBasicList) && !Utils.isEmpty(currentBasicList)) {
				params.put("newUserWorkIds", TextUtil.getDelimiterSeperatedString(",",currentBasicList));
				return;
			}else if(!Utils.isEmpty(alreadyBasicList) && Utils.isEmpty(currentBasicList)){
				params.put("delUserWorkIds", TextUtil.getDelimiterSeperatedString(",",alreadyBasicList));
				return;

			}else if(!Utils.isEmpty(alreadyBasicList) && !Utils.isEmpty(currentBasicList)){
				// Example: alreadyLists is ["5","7"] and "9" is checked, so "9" is new and
				// ["5","7"] goes to delUserWorkIds. Checking "5" instead removes it from
				// alreadyLists, sends no new id and deletes ["7"].
				List<String> newBasicList = new ArrayList<String>();
				for (final String basicString : currentBasicList) {
					if (alreadyBasicList.contains(basicString)) {
						alreadyBasicList.remove(basicString);
						continue;
					}
					newBasicList.add(basicString);
				}
				if (!Utils.isEmpty(newBasicList)) {
					params.put("newUserWorkIds", TextUtil.getDelimiterSeperatedString(",",newBasicList));
				}
				if (!Utils.isEmpty(alreadyBasicList)) {
					params.put("delUserWorkIds", TextUtil.getDelimiterSeperatedString(",",alreadyBasicList));
					
				}
				return;
			}
		} else {
			if (!Utils.isEmpty(currentBasicList)) {// 选择了要取消的旧数据，则走到这里来
				// Unchecking sends only baseValue for deletion and leaves alreadyLists untouched.
				params.put("delUserWorkIds", TextUtil.getDelimiterSeperatedString(",",currentBasicList));
			}
			return;
		}
	}
	/**
	 * Organization twin of setParam; it diffs against alreadyLists1 and removes matched ids from
	 * that field.
	 */
	public void setOrganParams(AjaxParams params,
			String baseValue,
			boolean isCheck) {
		List<String> alreadyBasicList = alreadyLists1;
		List<String> currentBasicList = new ArrayList<String>();
		currentBasicList.add(baseValue);
		if (isCheck) {
			if (Utils.isEmpty(alreadyBasicList) && !Utils.isEmpty(currentBasicList)) {
				params.put("newUserWorkIds", TextUtil.getDelimiterSeperatedString(",",currentBasicList));
				return;
			}else if(!Utils.isEmpty(alreadyBasicList) && Utils.isEmpty(currentBasicList)){
				params.put("delUserWorkIds", TextUtil.getDelimiterSeperatedString(",",alreadyBasicList));
				return;
				
			}else if(!Utils.isEmpty(alreadyBasicList) && !Utils.isEmpty(currentBasicList)){
				List<String> newBasicList = new ArrayList<String>();
				for (final String basicString : currentBasicList) {
					if (alreadyBasicList.contains(basicString)) {
						alreadyBasicList.remove(basicString);
						continue;
					}
					newBasicList.add(basicString);
				}
				if (!Utils.isEmpty(newBasicList)) {
					params.put("newUserWorkIds", TextUtil.getDelimiterSeperatedString(",",newBasicList));
				}
				if (!Utils.isEmpty(alreadyLists)) {
					params.put("delUserWorkIds", TextUtil.getDelimiterSeperatedString(",",alreadyBasicList));
					
				}
				return;
			}
		} else {
			if (!Utils.isEmpty(currentBasicList)) {// 选择了要取消的旧数据，则走到这里来
				params.put("delUserWorkIds", TextUtil.getDelimiterSeperatedString(",",currentBasicList));
			}
			return;
		}
	}
	
	
	/**
	 * Clears the list returned by DataUtil.createWorkInfos for this identity and refills it with
	 * the UserWorkInfo of each checked job row, in layout order. Every child of groupLayout must
	 * be a CompanyInfoChildView, which is what initContactView adds.
	 */
	public void setUseWorkInfo(){

		List<UserWorkInfo> userWorkInfos = DataUtil.createWorkInfos(identityId);
		userWorkInfos.clear();
		LinearLayout groupLayout = getGroupLayouts();
		int count = groupLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			CompanyInfoChildView nameChildView = (CompanyInfoChildView) groupLayout
					.getChildAt(i);
			if (nameChildView.isChecked()){
				userWorkInfos.add(nameChildView.getUserWorkInfo());
			}
		}
	}
	/**
	 * Returns the UserWorkInfo of the first checked job row met while iterating the HashMap, whose
	 * order is not defined, or null when no row is checked.
	 */
	public UserWorkInfo getWorkInfos(){
		UserWorkInfo userWorkInfo = null;
		for (BaseCommontiew nameChildView : views.values()) {
			if (nameChildView.isChecked()){
				userWorkInfo = nameChildView.getUserWorkInfo();
				return userWorkInfo;
			}
		}
		return userWorkInfo;
		
	}
	
	/**
	 * Opens WorkDetailActivity with index -1 to add a job; the result returns to the host activity
	 * under request code 2.
	 */
	private View.OnClickListener addWorkClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context,WorkDetailActivity.class);
			intent.putExtra("index", -1);
			context.startActivityForResult(intent, 2);
			
		}
	};
	
	/**
	 * Edits a job row. The clicked view must carry its list index as the plain tag and its
	 * UserWorkInfo under R.id.update_identity_data_id, otherwise the cast or a getter throws.
	 */
	private View.OnClickListener updateWorkClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Object tags = v.getTag();
			int index = (Integer) tags;
			UserWorkInfo userWorkInfo = (UserWorkInfo) v.getTag(R.id.update_identity_data_id);
			
			Intent intent = new Intent(context,WorkDetailActivity.class);
			intent.putExtra("company_name", userWorkInfo.getCompanyName());
			intent.putExtra("start_year", userWorkInfo.getStartDate());
			intent.putExtra("end_year", userWorkInfo.getEndDate());
			intent.putExtra("industry", userWorkInfo.getIndustryName());
			intent.putExtra("position", userWorkInfo.getPositionName());
			intent.putExtra("remarks", userWorkInfo.getRemarks());
			intent.putExtra("current", userWorkInfo.getCurrented());
			intent.putExtra("department", userWorkInfo.getDepartment());
			
			intent.putExtra("index", index);
			context.startActivityForResult(intent, 2);
			
		}
	};
	
	
	
	/**
	 * Adds an organization through OrganizationDetailActivity with index -1, using request code
	 * 22.
	 */
	private View.OnClickListener addOgrinClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context,OrganizationDetailActivity.class);
			intent.putExtra("index", -1);
			context.startActivityForResult(intent, 22);
			
		}
	};
	
	/**
	 * Edits an organization row, passing only its name and index; the view's tags must be set as
	 * described for updateWorkClickListener.
	 */
	private View.OnClickListener updateOgrinClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Object tags = v.getTag();
			int index = (Integer) tags;
			UserWorkInfo userWorkInfo = (UserWorkInfo) v.getTag(R.id.update_identity_data_id);
			
			Intent intent = new Intent(context,OrganizationDetailActivity.class);
			intent.putExtra("name", userWorkInfo.getCompanyName());
			intent.putExtra("index", index);
			context.startActivityForResult(intent, 22);
			
		}
	};
	
	/**
	 * A long press on an organization row lists the remove options; choosing any item, whatever
	 * its position, posts a delete request for the row's id.
	 */
	private OnLongClickListener onOgrinLongClickListener = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(final View v) {
			new AlertDialog.Builder(v.getContext())
			.setItems(TextUtil.getRemoveIdentityTypeOptions(), new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AjaxParams params = new AjaxParams();
					final UserWorkInfo userWorkInfo = (UserWorkInfo) v.getTag(R.id.update_identity_data_id);
					params.put("id",String.valueOf(userWorkInfo.getId()));
					new BaseHttpExcutor(new BaseTask() {
						
						@Override
						public void onSuccess(String result, final ProgressDialog dialog) throws BaseException {
							super.onSuccess(result, dialog);
							try {
								JSONObject  jsonObject = new JSONObject(result);
								String msg = jsonObject.getString("msg");
										// Only a msg equal to "success" removes the row, keyed by
										// the entry's id; any other msg is shown as a toast. A
										// missing msg key or invalid JSON is rethrown as a
										// BaseException.
										if ("success".equals(msg)) {
											WidgetUtil.ToastMessage(WorkAllInfoView.this.context, "删除成功");
											deleteOrganView(String.valueOf(userWorkInfo.getId()));
										}else{
											WidgetUtil.ToastMessage(WorkAllInfoView.this.context, msg);
										}
							} catch (Exception e) {
								e.printStackTrace();
								throw new BaseException(e);
							}
						}
						
						@Override
						public void onFailure(String strMsg, ProgressDialog dialog) {
							super.onFailure(strMsg, dialog);
							
						}
					}).exutorForPost(context,UrlConfig.getUrlPath(UrlConfig.IDENTITY_WORK_DELETE),params);
					
				}
			}).create().show();
			
			// Returning true consumes the long press.
			return true;
			
		}
	};
	
	
	
	
}
