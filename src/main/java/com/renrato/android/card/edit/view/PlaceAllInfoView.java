/*
 * Lists a user's places as checkable rows for the current identity, plus an add button. On
 * construction it reads the user's full place list and the identity's selected places, adds one
 * row per place and checks the rows whose id the identity already has. Each checkbox toggle sends
 * its own GET request to the identity update URL. The add button and row taps open
 * PlaceDetailActivity for a result. setUsePlaceInfo copies the checked rows back into the
 * identity's place list.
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

import com.renrato.android.PlaceDetailActivity;
import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.edit.listener.BasicInfoCheckClickListener;
import com.renrato.android.card.edit.listener.OtherCheckListener;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.location.Localization;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.TextUtil;
import com.renrato.android.util.Utils;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserDetailInfo;
import com.renrato.type.UserPlaceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

/**
 * 所在地信息的预览界面(预览，添加，更新)
 * 
 */
public class PlaceAllInfoView extends RelativeLayout {

	private Activity context;
	private LinearLayout groupLayout;
	private LayoutInflater inflater;
	private Localization localization;
	private View view;
	/**
	 * Taken from the current identity at construction. It is sent with every update request and
	 * used to fetch the identity's place list.
	 */
	public int identityId;
	/**
	 * A single listener shared by every row. It is created in setPlaceInfoEntity before any row is
	 * built, because initContactView attaches it to each new row.
	 */
	public BasicInfoCheckClickListener onclickListener;
	/**
	 * Rows keyed by place id as a string. If two rows share an id, the later row replaces the
	 * earlier one here, but both stay in the layout.
	 */
	private Map<String, ShowNameChildView> views = new HashMap<String, ShowNameChildView>();
	/**
	 * Ids that were checked when the view loaded. setParam removes entries from this list as it
	 * matches them.
	 */
	public List<String> alreadyLists = new ArrayList<String>();
	private List<UserPlaceInfo> userPlaceInfos;

	public PlaceAllInfoView(Activity context) {
		super(context);
		this.initView(context);
	}

	public void initView(Activity context) {
		this.context = context;
		IdentityInfo identityInfo = DataUtil.getCurIdentityInfo();
		this.identityId = identityInfo.getIdentityId();
		List<UserPlaceInfo> currentUserPlaceInfos = DataUtil
				.createPlaceInfos(identityId);
		UserDetailInfo userDetailInfo = DataUtil.getUserDetailInfo();
		if (userDetailInfo != null) {
			// If there is no user detail, userPlaceInfos stays null, and setPlaceInfoEntity
			// creates the listener but adds no rows.
			this.userPlaceInfos = userDetailInfo.getUserPlaceInfos();
		}
		localization = MingxinpianApp.getLocalization();
		inflater = LayoutInflater.from(context);
		/*-------------------------------- 所在地信息的处理start----------------------------------*/
		view = inflater.inflate(R.layout.card_view_child, null);
		/** 添加编辑按钮 **/
		Button showNameAddBt = (Button) view
				.findViewById(R.id.show_name_add_bt);
		showNameAddBt.setVisibility(View.VISIBLE);
		showNameAddBt.setOnClickListener(addLearningClickListener);
		/** 填充数据 **/
		groupLayout = (LinearLayout) view.findViewById(R.id.show_name_group);
		this.addView(view);
		// This has to run after groupLayout is assigned, because every row is added to it.
		setPlaceInfoEntity(this.userPlaceInfos, currentUserPlaceInfos);
	}

	/**
	 * 设置所在地的view
	 * 
	 * @param refuserLearningInfos
	 * @param currentLearningInfos
	 */
	private void setPlaceInfoEntity(List<UserPlaceInfo> refuserLearningInfos,
			List<UserPlaceInfo> currentLearningInfos) {

		// The listener is created before the early returns below, so it exists even when there are
		// no places. Each toggle passes the row's id as fieldType.
		onclickListener = new OtherCheckListener(
				new BasicInfoCheckClickListener.ChackBoxSelectCallBack() {
					@Override
					public void checked(String fieldType, boolean isCheck) {
						AjaxParams ajaxParams = new AjaxParams();
						ajaxParams.put("identityBase.identityId",
								String.valueOf(identityId));
						// A check is sent through setParam; an uncheck sends the id for deletion.
						if (isCheck) {
							setParam(ajaxParams, fieldType);
						} else {
							ajaxParams.put("delUserPlaceIds", fieldType);
						}
						// Both callbacks only defer to BaseTask. The server reply is not read
						// here, and the row keeps its checkbox state whatever the result.
						BaseHttpExcutor httpExcutor = new BaseHttpExcutor(
								new BaseTask() {
									@Override
									public void onSuccess(String result,
											ProgressDialog dialog)
											throws BaseException {
										super.onSuccess(result, dialog);
									}

									@Override
									public void onFailure(String strMsg,
											ProgressDialog dialog) {
										super.onFailure(strMsg, dialog);
									}
								});
						httpExcutor.exutorForGet(context,
								UrlConfig.getUrlPath(UrlConfig.IDENTITY_UPDATE),
								ajaxParams);
					}
				});
		// With no reference places the method returns, and the identity's current list is not
		// looked at.
		if (refuserLearningInfos == null || refuserLearningInfos.isEmpty()) {
			return;
		}
		// Every place becomes an unchecked row whose index is its position in this list. That
		// index is what the edit screen gets later.
		for (int i = 0; i < refuserLearningInfos.size(); i++) {
			UserPlaceInfo info = refuserLearningInfos.get(i);
			initContactView(info.getName(),
					info.getRemarks(), String.valueOf(info.getId()), info,
					false, i);

		}
		// Current places are matched to rows by id string. For example, rows 3 and 7 with current
		// place 7 check row 7 and set alreadyLists to ["7"].
		if (currentLearningInfos == null || currentLearningInfos.isEmpty()) {
			return;
		}
		for (int i = 0; i < currentLearningInfos.size(); i++) {
			UserPlaceInfo info = currentLearningInfos.get(i);
			if (null == info) {
				continue;
			}
			String stypeKey = String.valueOf(info.getId());
			ShowNameChildView childView = views.get(stypeKey);
			if (null != childView) {
				alreadyLists.add(stypeKey);
				childView.setChecked();
			}
		}
	}

	/**
	 * 添加现有的所在地
	 */
	public ShowNameChildView initContactView(String titile, String content,
			String type, UserPlaceInfo userPlaceInfo, boolean isChecked,
			int index) {
		// Rows are appended to groupLayout in call order. A null or empty content is shown as "".
		ShowNameChildView childView = new ShowNameChildView(context);
		childView.setCheckListener(onclickListener);
		if (!TextUtils.isEmpty(content)) {
			childView.setContent(titile, content, type);
		} else {
			childView.setContent(titile, "", type);
		}
		if (isChecked) {
			childView.setChecked();
		}
		childView.setUserPlaceInfo(userPlaceInfo);
		childView.setEditNotFoucuseble();
		groupLayout.addView(childView);// 添加view到group中
		// The type string is the place id, and it is the key that updateCotactView and
		// setPlaceInfoEntity use to find this row.
		views.put(type, childView);// 缓存View
		// The click handler reads the index from the plain tag and the info from the
		// update_identity_data_id tag, so both must be stored on the clicked view.
		childView.setItemClickListener(updateLearningClickListener,
				userPlaceInfo, index);
		return childView;
	}

	/**
	 * 更新所在地的view
	 * 
	 * @param titile
	 * @param content
	 */
	public ShowNameChildView updateCotactView(String titile,
			String content, String type, UserPlaceInfo userPlaceInfo,
			boolean isChecked) {
		// The type must be a key already added by initContactView. Otherwise childView is null
		// here.
		ShowNameChildView childView = views.get(type);
		if (!TextUtils.isEmpty(content)) {
			childView.setContent(titile, content, type);
		} else {
			childView.setContent(titile, "", type);
		}
		if (isChecked) {
			childView.setChecked();
		}
		childView.setUserPlaceInfo(userPlaceInfo);
		childView.setEditNotFoucuseble();
		// The row is redrawn in place. Its position and click tags are left as they were.
		childView.invalidate();
		return childView;
	}

	/*-------------------------------- 所在地信息的处理end----------------------------------*/

	/** 添加所在地 **/
	private OnClickListener addLearningClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent placeDetailIntent = new Intent(context,
					PlaceDetailActivity.class);
			// Adding and editing both use request code 5. The "index" extra, -1 for a new place,
			// is what tells the two apart.
			placeDetailIntent.putExtra("index", -1);
			context.startActivityForResult(placeDetailIntent, 5);
		}
	}; // 添加所在地的处理方法

	/** 点击事件处理 **/
	private OnClickListener updateLearningClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The plain tag must be an Integer index, or this cast fails.
			int index = (Integer) v.getTag();
			UserPlaceInfo userPlaceInfo = (UserPlaceInfo) v
					.getTag(R.id.update_identity_data_id);
			Intent contactDetailIntent = new Intent(context,
					PlaceDetailActivity.class);
			contactDetailIntent.putExtra("name", userPlaceInfo.getName());
			contactDetailIntent.putExtra("remarks",
					userPlaceInfo.getRemarks());
			contactDetailIntent.putExtra("index", index);
			context.startActivityForResult(contactDetailIntent,
					5);
		}
	}; // 所在地更新

	/**
	 * 得到所在的父控件
	 */
	public LinearLayout getGroupLayouts() {
		return groupLayout;
	}

	/**
	 * Builds a one-item list from newType. With alreadyLists empty, newType "7" puts
	 * newUserPlaceIds=7. With ["7"] and "7", the 7 is removed from alreadyLists and neither key is
	 * put. With ["3"] and "7", it puts new 7 and del 3.
	 */
	public void setParam(AjaxParams params, String newType) {
		List<String> currentBasicList = new ArrayList<String>();
		currentBasicList.add(newType);
		if (Utils.isEmpty(alreadyLists) && !Utils.isEmpty(currentBasicList)) {

			params.put("newUserPlaceIds",
					TextUtil.getDelimiterSeperatedString(",",
							currentBasicList));
		} else if (!Utils.isEmpty(alreadyLists)
				&& Utils.isEmpty(currentBasicList)) {

			params.put("delUserPlaceIds",
					TextUtil.getDelimiterSeperatedString(",", alreadyLists));

		} else if (!Utils.isEmpty(alreadyLists)
				&& !Utils.isEmpty(currentBasicList)) {
			List<String> newBasicList = new ArrayList<String>();

			for (String basicString : currentBasicList) {
				// 已经存在就 去掉
				if (alreadyLists.contains(basicString)) {
					alreadyLists.remove(basicString);
				} else {
					newBasicList.add(basicString);
				}
			}
			if (!Utils.isEmpty(newBasicList)) {
				params.put("newUserPlaceIds",
						TextUtil.getDelimiterSeperatedString(",",
								newBasicList));
			}
			if (!Utils.isEmpty(alreadyLists)) {
				params.put("delUserPlaceIds",
						TextUtil.getDelimiterSeperatedString(",",
								alreadyLists));
			}
		}
	}

	public void setTitle(String titleName) {
		// title
		View cardTitleLayout = view
				.findViewById(R.id.view_title_layout);
		// The title row is shown only after this call. It reuses the card view inflated in
		// initView.
		cardTitleLayout.setVisibility(View.VISIBLE);
		TextView cardName = (TextView) view
				.findViewById(R.id.view_title_name);
		cardName.setText(titleName);

	}

	/** 同步当前的用户信息到list中去 */
	public void setUsePlaceInfo() {
		// The list this returns is cleared and refilled in place with the checked rows' infos, in
		// layout order. Nothing is returned, so the result reaches callers only through that list.
		List<UserPlaceInfo> currentUserPlaceInfos = DataUtil
				.createPlaceInfos(this.identityId);
		currentUserPlaceInfos.clear();
		LinearLayout views = this.getGroupLayouts();
		int viewsCount = views.getChildCount();
		for (int i = 0; i < viewsCount; i++){
			// The cast holds because only initContactView adds children to groupLayout.
			ShowNameChildView child = (ShowNameChildView) views.getChildAt(i);
			if(child.isChecked()){
				UserPlaceInfo info = child.getUserPlaceInfo();
				currentUserPlaceInfos.add(info);
			}
			
		}
	}
}
