/*
 * Edits a single name, which is saved as the company name of a UserWorkInfo. The "index" extra
 * picks the mode: -1 creates a new entry through AddWorkInfoTask, and an index inside
 * DataUtil.createWorkInfo() updates that entry in place through UpdateWorkInfoTask. Any other
 * value makes saving do nothing. On success the task callback copies server ids into the entry,
 * sets RESULT_OK with the index and finishes; the add path also appends the entry to the shared
 * list and returns it as "result".
 */
package com.renrato.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.renrato.android.main.BaseActivity;
import com.renrato.android.task.AddWorkInfoTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.task.UpdateWorkInfoTask;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.UserWorkInfo;

public class OrganizationDetailActivity extends BaseActivity {

	private EditText mEditName = null;
	private int mIndex;
	
	@Override
	protected int getLayout() {
		return R.layout.activity_myinfo_organization_detail;
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("skill_info");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditName = (EditText)findViewById(R.id.edit_skill_detail_name);
		Intent intent = getIntent();
		mEditName.setText(intent.getStringExtra("name"));
		//keep the cursor at the end
		Selection.setSelection(mEditName.getText(), mEditName.getText().toString().length());
		// A missing extra gives 0, which selects the first stored entry rather than add mode.
		mIndex = intent.getIntExtra("index", 0);
	}
	
	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		// The tasks below are built with context, so saving relies on this assignment having run.
		context = this;
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		setRightButtonAction("保存",onSaveClickListener);
	}
	
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener onSaveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(TextUtils.isEmpty(mEditName.getText())) {
				WidgetUtil.ToastMessage(OrganizationDetailActivity.this, R.string.please_fill_the_necessary_item);
				return;
			}
			CommonUtils.hideInputMethod(context, v);
			if(mIndex == -1) {
				UserWorkInfo userWorkInfo = new UserWorkInfo();
				setWorkInfo(userWorkInfo);
				addWorkInfo(userWorkInfo);
			} else if (mIndex >= 0 && mIndex < DataUtil.createWorkInfo().size()) {
				UserWorkInfo userWorkInfo = (UserWorkInfo) DataUtil.createWorkInfo().get(mIndex);
				setWorkInfo(userWorkInfo);
				saveWorkInfo(userWorkInfo);
			}
		}

		// Only the company name comes from the form. Every other field is overwritten with fixed
		// values, so an updated entry loses its earlier dates, department and other details.
		private void setWorkInfo(UserWorkInfo userWorkInfo) {
			userWorkInfo.setCompanyName(mEditName.getText().toString());//CompanyName
			userWorkInfo.setCurrented(1);//Currented
			userWorkInfo.setStartDate("0");//StartDate
			userWorkInfo.setDepartment("");//Department
			userWorkInfo.setEndDate("0");//EndDate
			userWorkInfo.setIndustryName("");//IndustryName
			userWorkInfo.setPositionName("");//PositionName
			userWorkInfo.setRemarks("");//Remarks
			userWorkInfo.setParttime(1);//Parttime
		}
		
	};
	
	private TaskManager taskManager = new TaskManager();
	private UpdateWorkInfoTask mUpdateWorkInfoTask;
	private AddWorkInfoTask mAddWorkInfoTask ;
	
	protected void saveWorkInfo(final UserWorkInfo userWorkInfo) {
		// Returning while a previous update is RUNNING keeps repeated taps from starting parallel
		// requests; a pending or finished task is simply replaced.
		if (mUpdateWorkInfoTask != null
				&& mUpdateWorkInfoTask.getStatus() == AsyncTask.Status.RUNNING)
			return;
		mUpdateWorkInfoTask = new UpdateWorkInfoTask(context, userWorkInfo,
				localization.getLanguage("save_to_server")) {
			protected void onExecuteOk() {
				super.onExecuteOk();
				UserWorkInfo resultUserWorkInfo = getUserWorkInfo();
				// The entry is the object held in the shared list, so these copies update that
				// list directly.
				userWorkInfo.setId(resultUserWorkInfo.getId());
				userWorkInfo.setUserId(resultUserWorkInfo.getUserId());
				userWorkInfo.setCompany_id(resultUserWorkInfo.getCompany_id());
				
				Intent intent = new Intent();
				intent.putExtra("index", mIndex);
				setResult(RESULT_OK, intent);
				finish();
			};
		};
		// An exception from execute is swallowed, and the finally block still registers the task
		// with taskManager.
		try {
			this.mUpdateWorkInfoTask.execute(new Void[0]);
		} catch (Exception $e) {
		} finally {
			this.taskManager.addTask(this.mUpdateWorkInfoTask);
		}
	}
	

	protected void addWorkInfo(final UserWorkInfo userWorkInfo) {
		if (this.mAddWorkInfoTask != null
				&& this.mAddWorkInfoTask.getStatus() == AsyncTask.Status.RUNNING)
			return;
		this.mAddWorkInfoTask = new AddWorkInfoTask(context, userWorkInfo,
				localization.getLanguage("save_to_server")) {
			protected void onExecuteOk() {
				// Ids are copied before super.onExecuteOk and before the entry joins the shared
				// list, so the list receives it with its server id set.
				UserWorkInfo resultUserWorkInfo = getUserWorkInfo();
				userWorkInfo.setId(resultUserWorkInfo.getId());
				userWorkInfo.setUserId(resultUserWorkInfo.getUserId());
				userWorkInfo.setCompany_id(resultUserWorkInfo.getCompany_id());
				super.onExecuteOk();
				DataUtil.createWorkInfo().add(userWorkInfo);
				Intent intent = new Intent();
				intent.putExtra("index", mIndex);
				intent.putExtra("result", userWorkInfo);
				setResult(RESULT_OK, intent);
				finish();
			};
		};
		try {
			this.mAddWorkInfoTask.execute(new Void[0]);
		} catch (Exception $e) {
		} finally {
			this.taskManager.addTask(this.mAddWorkInfoTask);
		}
	}

}
