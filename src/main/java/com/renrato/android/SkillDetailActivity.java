/*
 * Edits one skill name with server-backed suggestions and saves it through a background task.
 * Typing is debounced through the handler: each change cancels the pending search and schedules a
 * new one 500 ms later. A suggestion the user picks is remembered in clickSearch so it does not
 * reopen the list. On save, mIndex from the starting intent picks the path: -1 adds a new
 * UserSkillInfo, and a position inside DataUtil.createSkillInfo() updates that entry. Either task,
 * on success, sets a result carrying the index and finishes.
 */
package com.renrato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.renrato.android.card.adapter.EditArrayAdapter;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.model.EntityThrinkBean;
import com.renrato.android.task.AddSkillInfoTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.task.UpdateSkillInfoTask;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.EntityThrinkUtils;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.UserSkillInfo;

import java.util.List;

public class SkillDetailActivity extends BaseActivity {

	private AutoCompleteTextView mEditName;
	/**
	 * Text of the last picked suggestion. It is null while the user types freely.
	 */
	private String clickSearch;
	
	/**
	 * Position in DataUtil.createSkillInfo(), or -1 for a new skill. It is read from the "index"
	 * extra and defaults to 0.
	 */
	private int mIndex;
	
	private TaskManager taskManager = new TaskManager();
	private AddSkillInfoTask mAddSkillInfoTask;
	
	/**
	 * Set in ensureUi and used as the Context by the handler, the save listener and the tasks.
	 */
	private Activity context;
	
	private UpdateSkillInfoTask mUpdateSkillInfoTask;
	
	private EditArrayAdapter adapter;
	/**
	 * Message 1 carries the trimmed query text posted by afterTextChanged.
	 */
	private Handler handler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				final String query = (String) msg.obj;
				EntityThrinkUtils.thrinkSearch(context, query, 7, new EntityThrinkUtils.ThrinkCallBack() {

					@Override
					public void start() {
					}

					@Override
					public void end(List<EntityThrinkBean> strings) {
						// Results are shown only when there are some and the query is not the
						// suggestion just picked, so a search still pending at the moment of a
						// pick does not reopen the list. Each result set gets a new adapter.
						if(strings != null && !strings.isEmpty() && (TextUtils.isEmpty(clickSearch) || !query.equals(clickSearch))){
							adapter = new EditArrayAdapter(context, strings);
							mEditName.setAdapter(adapter);
							mEditName.showDropDown();
						}
						
					}
				});
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected int getLayout() {
		return R.layout.activity_myinfo_skill_detail;
	}


	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("skill_info");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEditName = (AutoCompleteTextView) findViewById(R.id.edit_skill_detail_name);
		Intent intent = getIntent();
		mEditName.setText(intent.getStringExtra("name"));
		// Places the cursor at the end of the prefilled name.
		Selection.setSelection(mEditName.getText(), mEditName.getText().toString().length());
		
		mIndex = intent.getIntExtra("index", 0);
		
		initListener();
	}
	private void initListener(){
		mEditName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mEditName.isPopupShowing()){
					mEditName.dismissDropDown();
				}
				// Recording the pick and detaching the adapter stops the text set by the pick from
				// being treated as a new search.
				clickSearch = (String) mEditName.getAdapter().getItem(position);
				if(adapter != null){
					adapter.notifyDataSetInvalidated();
					adapter = null;
				}
				mEditName.setAdapter(null);
			}
		});
		
		mEditName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public synchronized void afterTextChanged(Editable s) {
				// Removing the pending message first means only the last change within 500 ms
				// searches. For example, typing "jav" quickly posts three messages, but only the
				// one for "jav" is still queued when the delay ends.
				handler.removeMessages(1);
				String searchContent = s.toString().trim();
				// Text equal to the picked suggestion schedules nothing. Any other text clears the
				// pick and schedules a search.
				if(TextUtils.isEmpty(clickSearch) || !searchContent.equals(clickSearch)){
					clickSearch = null;
					Message msg = new Message();
					msg.what = 1;
					msg.obj = searchContent;
					handler.sendMessageDelayed(msg, 500);
				}
			
			}
		});
	}

	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		
		context = this;
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		setRightButtonAction("保存", onSaveClickListener);
	}

	private View.OnClickListener onBackClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener onSaveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// An empty name only shows a toast. Otherwise the keyboard is hidden and mIndex picks
			// the path; an index that is neither -1 nor a valid list position does nothing more.
			if (TextUtils.isEmpty(mEditName.getText())) {
				WidgetUtil.ToastMessage(SkillDetailActivity.this, R.string.please_fill_the_necessary_item);
			}
			else {
				CommonUtils.hideInputMethod(context, v);
				if (mIndex == -1) {
					UserSkillInfo info = new UserSkillInfo();
					setSkillInfo(info);
					addSkillInfo(info);
				}
				else if (mIndex >= 0 && mIndex < DataUtil.createSkillInfo().size()) {
					UserSkillInfo info = DataUtil.createSkillInfo().get(mIndex);
					setSkillInfo(info);
					saveSkillInfo(info);
				}
			}
		}
		
		private void setSkillInfo(UserSkillInfo info) {
			info.setName(mEditName.getText().toString());
			// Remarks are always cleared to an empty string, whatever they held before.
			info.setRemarks("");
		}
	};
	
	protected void saveSkillInfo(UserSkillInfo info) {
		// A new update task starts only when none is running, so repeated taps on save do not send
		// duplicates. An exception from execute is ignored, but the task is still registered with
		// taskManager.
		if (mUpdateSkillInfoTask == null || mUpdateSkillInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
			mUpdateSkillInfoTask = new UpdateSkillInfoTask(context, info, localization.getLanguage("save_to_server")) {
				@Override
				protected void onExecuteOk() {
					super.onExecuteOk();
					
					Intent intent = new Intent();
					intent.putExtra("index", mIndex);
					intent.putExtra("UserSkillInfo", mIndex);
					setResult(RESULT_OK, intent);
					finish();
				}
			};
			try {
				mUpdateSkillInfoTask.execute();
			}
			catch (Exception e) {
				
			}
			finally {
				taskManager.addTask(mUpdateSkillInfoTask);
			}
		}
	}
	
	protected void addSkillInfo(final UserSkillInfo info) {
		if (mAddSkillInfoTask == null || mAddSkillInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
			mAddSkillInfoTask = new AddSkillInfoTask(context, info, localization.getLanguage("save_to_server")) {
				
				@Override
				protected void onExecuteOk() {
					super.onExecuteOk();

					// The id and userId from the task are copied onto the edited object before it
					// is appended to the shared list and returned under "result".
					UserSkillInfo userPlaceInfo = this.getUserPlaceInfo();
					info.setId(userPlaceInfo.getId());
					info.setUserId(userPlaceInfo.getUserId());
					DataUtil.createSkillInfo().add(info);	
					
					Intent intent = new Intent();
					intent.putExtra("index", mIndex);
					intent.putExtra("result", info);
					setResult(RESULT_OK, intent);
					finish();
				}
			};
			try {
				mAddSkillInfoTask.execute();
			}
			catch (Exception e) {
				
			}
			finally {
				taskManager.addTask(mAddSkillInfoTask);
			}
		}
		
	}
	
}
