/*
 * Shows a titled list of checkable skill rows and sends each check change to the server. Each row
 * is a child view registered in a map under the skill id as text. Construction reads the current
 * identity, the stored user detail and the skill list DataUtil.createSkillInfos gives for that
 * identity, then inflates the layout. It adds one unchecked row per stored skill, checks the rows
 * whose ids appear in that list, and records those ids as a baseline. The check callback handed to
 * the shared listener runs setParam, which compares the toggled id with the baseline to build the
 * new and delete id lists of an update request. The add button and row taps open
 * SkillDetailActivity with request code 3, and a long press offers deletion, which removes the row
 * after a successful reply.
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
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.SkillDetailActivity;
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
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserDetailInfo;
import com.renrato.type.UserSkillInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class SkillAllInfoView extends RelativeLayout {

	private Activity context;
	private Localization localization;

	private List<UserSkillInfo> userSkillInfos;
	private View view;
	private LinearLayout groupLayout;
	/**
	 * Rows keyed by String.valueOf of the skill id; deleteOrganView and the preselect loop use the
	 * same key form, and a duplicate key replaces the map entry while the older row stays in
	 * groupLayout.
	 */
	private Map<String, BasicInfoChildView> views = new HashMap<String, BasicInfoChildView>();
	/**
	 * Identity the update requests are sent for; reassigned on every check change and when a new
	 * card reports its id.
	 */
	public int identityId;
	/**
	 * Ids checked when the view was built; setParam compares against this list and removes from
	 * it.
	 */
	public List<String> alreadyLists = new ArrayList<String>();
	public BasicInfoCheckClickListener onclickListener;

	public SkillAllInfoView(Activity context) {
		super(context);
		initView(context);
	}

	public void initView(Activity context) {
		this.context = context;
		IdentityInfo curIdentityInfo = DataUtil.getCurIdentityInfo();
		identityId = curIdentityInfo.getIdentityId();
		List<UserSkillInfo> createSkillInfos = DataUtil.createSkillInfos(identityId);

		UserDetailInfo userDetailInfo = DataUtil.getUserDetailInfo();
		// userSkillInfos stays null when there is no stored user detail, and setSkillInfoEntity
		// then hides the list.
		if (userDetailInfo != null) {
			userSkillInfos = userDetailInfo.getUserSkillInfos();
		}
		localization = MingxinpianApp.getLocalization();
		view = View.inflate(context, R.layout.card_view_child, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		Button titleEditButton = (Button) view.findViewById(R.id.show_name_add_bt);
		titleEditButton.setVisibility(View.VISIBLE);
		titleEditButton.setOnClickListener(addLearningClickListener);
		// groupLayout must be found before setSkillInfoEntity runs, since that method hides, shows
		// and fills it.
		groupLayout = (LinearLayout) view.findViewById(R.id.show_name_group);
		addView(view);
		setTitle("技能");
		setSkillInfoEntity(userSkillInfos, createSkillInfos);
	}

	public LinearLayout getGroupLayouts() {
		return groupLayout;
	}

	/**
	 * Fills the update parameters for one toggled id; currentBasicList holds just newType. Checked
	 * with an empty baseline, newType is sent as newUserSkillIds. With a baseline, an id already
	 * in it is removed from alreadyLists, otherwise it is sent as new, and whatever remains of the
	 * baseline is sent as delUserSkillIds. Example: baseline ["4","7"] with "9" checked gives
	 * newUserSkillIds "9" and delUserSkillIds "4,7"; "4" checked gives only delUserSkillIds "7"
	 * and leaves the baseline ["7"]. Unchecking sends newType alone as delUserSkillIds and leaves
	 * the baseline unchanged.
	 */
	public void setParam(AjaxParams params, String newType, boolean isCheck) {
		List<String> currentBasicList = new ArrayList<String>();
		currentBasicList.add(newType);
		if (isCheck) {
			if (Utils.isEmpty(alreadyLists) && !Utils.isEmpty(currentBasicList)) {
				params.put("newUserSkillIds", TextUtil.getDelimiterSeperatedString(",", currentBasicList));
			} else if (!Utils.isEmpty(alreadyLists) && Utils.isEmpty(currentBasicList)) {
				params.put("delUserSkillIds", TextUtil.getDelimiterSeperatedString(",", alreadyLists));
			} else if (!Utils.isEmpty(alreadyLists) && !Utils.isEmpty(currentBasicList)) {
				List<String> newBasicList = new ArrayList<String>();
				for (String basicString : currentBasicList) {
					if (alreadyLists.contains(basicString)) {
						alreadyLists.remove(basicString);
					} else {
						newBasicList.add(basicString);
					}
				}

				if (!Utils.isEmpty(newBasicList)) {
					params.put("newUserSkillIds", TextUtil.getDelimiterSeperatedString(",", newBasicList));
				}
				if (!Utils.isEmpty(alreadyLists)) {
					params.put("delUserSkillIds", TextUtil.getDelimiterSeperatedString(",", alreadyLists));
				}
			}
		} else {
			if (!Utils.isEmpty(currentBasicList)) {
				params.put("delUserSkillIds", TextUtil.getDelimiterSeperatedString(",", currentBasicList));
			}
		}
	}

	public void setTitle(String titleName) {
		view.findViewById(R.id.view_title_layout).setVisibility(View.VISIBLE);
		TextView title = (TextView) view.findViewById(R.id.view_title_name);
		title.setText(titleName);
	}

	/**
	 * Clears the list DataUtil.createSkillInfos returns for this identity and refills it with the
	 * UserSkillInfo of each checked row in layout order; each child of groupLayout must be a
	 * ShowNameChildView or the cast throws.
	 */
	public void setUseSkillInfo() {
		List<UserSkillInfo> list = DataUtil.createSkillInfos(identityId);
		list.clear();
		LinearLayout skillLayout = getGroupLayouts();
		int count = skillLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			ShowNameChildView childView = (ShowNameChildView) skillLayout.getChildAt(i);
			if (childView.isChecked()) {
				list.add(childView.getUserSkillInfo());
			}
		}
	}

	private void setSkillInfoEntity(List<UserSkillInfo> existingSkillInfos, List<UserSkillInfo> createSkillInfos) {
		// The listener is built before any row so every row gets it, including rows added later
		// through initContactView when the initial list is empty.
		onclickListener = new OtherCheckListener(new BasicInfoCheckClickListener.ChackBoxSelectCallBack() {

			@Override
			public void checked(final String fieldType, final boolean isCheck) {
				// An identity id of 0 leads to CreateNewsCardUtils.createNewsCard first, and the
				// save runs with the id passed to success; when feid is called instead, nothing is
				// sent.
				if ((identityId = DataUtil.getCurIdentityInfo().getIdentityId()) == 0) {
					CreateNewsCardUtils.createNewsCard(context, new CreateNewsCardUtils.BaseListener() {

						@Override
						public void success(int identityId) {
							SkillAllInfoView.this.identityId = identityId;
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

			// Sends identityId plus the new and delete lists from setParam as a GET to the
			// identity update endpoint; the task keeps only the base success and failure handling.
			private void save(String fieldType, boolean isCheck) {
				AjaxParams params = new AjaxParams();
				params.put("identityBase.identityId", String.valueOf(identityId));
				setParam(params, fieldType, isCheck);
				new BaseHttpExcutor(new BaseTask() {

					@Override
					public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
						super.onSuccess(result, dialog);

					}

					@Override
					public void onFailure(String strMsg, ProgressDialog dialog) {
						super.onFailure(strMsg, dialog);
					}
				}).exutorForGet(context, UrlConfig.getUrlPath(UrlConfig.IDENTITY_UPDATE), params);
			}
		});
		// With no stored skills the list is hidden and nothing is preselected, so alreadyLists
		// stays empty.
		if ((existingSkillInfos == null) || (existingSkillInfos.isEmpty())) {
			groupLayout.setVisibility(View.GONE);
			return;
		}
		groupLayout.setVisibility(View.VISIBLE);
		for (int i = 0; i < existingSkillInfos.size(); i++) {
			UserSkillInfo userSkillInfo = existingSkillInfos.get(i);
			// Rows start unchecked; position i becomes the index later passed to
			// SkillDetailActivity.
			initContactView(userSkillInfo.getName(), userSkillInfo.getRemarks(), String.valueOf(userSkillInfo.getId()), userSkillInfo, false, i);
		}
		// Only ids that match a registered row are checked and added to the baseline; other ids
		// are skipped.
		if ((createSkillInfos != null) && !createSkillInfos.isEmpty()) {
			for (int i = 0; i < createSkillInfos.size(); i++) {
				UserSkillInfo userSkillInfo = createSkillInfos.get(i);
				if (userSkillInfo != null) {
					String learningId = String.valueOf(userSkillInfo.getId());
					ShowNameChildView showNameChildView = views.get(learningId);
					if (showNameChildView != null) {
						alreadyLists.add(learningId);
						showNameChildView.setChecked();
					}
				}

			}

		}

	}

	/**
	 * 添加技能条目，并以 type 为键登记
	 */
	public BasicInfoChildView initContactView(String title, String content, String type, UserSkillInfo userSkillInfo, boolean isChecked, int position) {
		// The shared onclickListener is attached before the row is added. The title goes in the
		// second content slot with an empty first slot, and content is not shown.
		BasicInfoChildView view = new BasicInfoChildView(context);
		view.setCheckListener(onclickListener);
		view.setEditNotFoucuseble();
		if (!TextUtils.isEmpty(title)) {
			view.setContent("", title, type);
		} else {
			view.setContent("", "", type);
		}
		if (isChecked) {
			view.setChecked();
		}
		view.setUserSkillInfo(userSkillInfo);
		view.setEditNotFoucuseble();
		groupLayout.addView(view);
		views.put(type, view);
		view.setItemClickListener(updateLearningClickListener, userSkillInfo, position);
		view.setItemLongClickListener(onOgrinLongClickListener);
		// Shows the list again when this is the first row after it was hidden as empty.
		if (groupLayout.getVisibility() == View.GONE) {
			groupLayout.setVisibility(View.VISIBLE);
		}
		return view;

	}

	/**
	 * Removes the row registered under type, hides the list when that was the last child, and
	 * returns the removed row.
	 */
	public BaseCommontiew deleteOrganView(String type) {
		BasicInfoChildView view = views.remove(type);
		groupLayout.removeView(view);
		if (groupLayout.getChildCount() == 0) {
			groupLayout.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * 更新以 type 登记的技能条目
	 */
	public BasicInfoChildView updateCotactView(String title, String content, String type, UserSkillInfo userSkillInfo, boolean isChecked) {
		// type must already be registered, since the looked-up row is used without a null check.
		BasicInfoChildView view = views.get(type);
		// Unlike initContactView, title goes in the first slot and content in the second.
		if (!TextUtils.isEmpty(content)) {
			view.setContent(title, content, type);
		} else {
			view.setContent(title, "", type);
		}
		if (isChecked) {
			view.setChecked();
		}

		view.setUserSkillInfo(userSkillInfo);
		view.setEditNotFoucuseble();
		view.invalidate();
		return view;
	}

	/**
	 * Collects the UserSkillInfo of each checked row from the map, so the order follows HashMap
	 * iteration rather than the on-screen order.
	 */
	public List<UserSkillInfo> getSkillInfos() {
		Iterator<BasicInfoChildView> iterator = views.values().iterator();
		List<UserSkillInfo> skillInfos = new ArrayList<UserSkillInfo>();
		while (iterator.hasNext()) {
			ShowNameChildView nameChildView = iterator.next();
			if (nameChildView.isChecked()) {
				skillInfos.add(nameChildView.getUserSkillInfo());
			}
		}
		return skillInfos;

	}

	private OnClickListener addLearningClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent itent = new Intent(context, SkillDetailActivity.class);
			// Index -1 marks a new skill; row taps pass the row position instead, both under
			// request code 3.
			itent.putExtra("index", -1);
			context.startActivityForResult(itent, 3);

		}
	};

	private OnLongClickListener onOgrinLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(final View v) {
			// Any item chosen in the dialog starts the deletion; the skill comes from the row's
			// update_identity_data_id tag and its id is posted to the skill delete endpoint.
			new AlertDialog.Builder(v.getContext()).setItems(TextUtil.getRemoveIdentityTypeOptions(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AjaxParams params = new AjaxParams();
					final UserSkillInfo userSkillInfo = (UserSkillInfo) v.getTag(R.id.update_identity_data_id);
					params.put("id", String.valueOf(userSkillInfo.getId()));
					new BaseHttpExcutor(new BaseTask() {

						@Override
						public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
							super.onSuccess(result, dialog);
							try {
								// The reply is JSON with a "msg" field: "success" removes the row
								// registered under the skill's id, any other text is shown as a
								// toast, and parse errors are rethrown as BaseException.
								JSONObject jsonObject = new JSONObject(result);
								String message = jsonObject.getString("msg");
								if ("success".equals(message)) {
									WidgetUtil.ToastMessage(SkillAllInfoView.this.context, "删除成功");
									deleteOrganView(String.valueOf(userSkillInfo.getId()));

								} else {
									WidgetUtil.ToastMessage(SkillAllInfoView.this.context, message);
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
					}).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.IDENTITY_SKILL_DELETE), params);
				}
			}).create().show();
			// Returning true consumes the long press.
			return true;
		}
	};

	private OnClickListener updateLearningClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the row position from the plain tag and the skill from the
			// update_identity_data_id tag, then opens the editor prefilled with the skill's name
			// and remarks.
			int position = (Integer) v.getTag();
			final UserSkillInfo userSkillInfo = (UserSkillInfo) v.getTag(R.id.update_identity_data_id);
			Intent itent = new Intent(context, SkillDetailActivity.class);
			itent.putExtra("name", userSkillInfo.getName());
			itent.putExtra("remarks", userSkillInfo.getRemarks());
			itent.putExtra("index", position);
			context.startActivityForResult(itent, 3);

		}
	};
}
