/*
 * Edits a place name and remarks, with suggestions for the name fetched as the user types. Each
 * text change cancels any pending search message and schedules a new one 500 ms later, so only a
 * pause in typing reaches EntityThrinkUtils.thrinkSearch. Its results fill an EditArrayAdapter and
 * open the drop-down. clickSearch remembers a picked suggestion, so neither the text change that
 * pick causes nor late results for the same text start a new search or list. Saving follows the
 * "index" extra: -1 adds through AddPlaceInfoTask, an index inside DataUtil.createPlaceInfo()
 * updates that entry, and other values do nothing.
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
import android.widget.EditText;

import com.renrato.android.card.adapter.EditArrayAdapter;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.model.EntityThrinkBean;
import com.renrato.android.task.AddPlaceInfoTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.task.UpdatePlaceInfoTask;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.EntityThrinkUtils;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.UserPlaceInfo;

import java.util.List;

public class PlaceDetailActivity extends BaseActivity {

	private AutoCompleteTextView mEditName = null;
	private EditText mEditRemarks = null;
	private int mIndex;
	/**
	 * Assigned in ensureUi and used by the search and the tasks, which therefore depend on that
	 * call having run.
	 */
	private Activity context;
	private EditArrayAdapter adapter;
	private String clickSearch;
	
	@Override
	protected int getLayout() {
		return R.layout.activity_myinfo_place_detail;
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("place_info");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditName = (AutoCompleteTextView)findViewById(R.id.edit_place_detail_name);
		mEditRemarks = (EditText)findViewById(R.id.edit_place_detail_remarks);
		Intent intent = getIntent();
		mEditName.setText(intent.getStringExtra("name"));
		//keep the cursor at the end
		Selection.setSelection(mEditName.getText(), mEditName.getText().toString().length());
		mEditRemarks.setText(intent.getStringExtra("remarks"));
		// A missing extra gives 0, which edits the first stored entry instead of adding one.
		mIndex = intent.getIntExtra("index", 0);
		initListener();
	}
	
	private void initListener() {
		mEditName.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id)
			{
				if (mEditName.isPopupShowing())
				{
					mEditName.dismissDropDown();
				}
				// Stored before the adapter is dropped, because afterTextChanged compares against
				// it when the picked text lands in the field.
				clickSearch = (String) mEditName.getAdapter().getItem(position);
				if (adapter != null)
				{
					// Detaching the adapter keeps the list from reopening while the field shows
					// the chosen text; a later search attaches a fresh one.
					adapter.notifyDataSetInvalidated();
					adapter = null;
				}
				mEditName.setAdapter(null);
			}
		});
		mEditName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{
			}

			@Override
			public synchronized void afterTextChanged(Editable s)
			{
				// Clearing the queued search first makes this a debounce. Typing "c", "ca", "caf"
				// within 500 ms of each other leaves only the search for "caf".
				handler.removeMessages(1);
				String searchContent = s.toString()
						.trim();
				// text set by picking a suggestion triggers no new search
				if (!TextUtils.isEmpty(clickSearch)
						&& searchContent.equals(clickSearch))
				{
					return;
				}
				// Any edit after a pick clears it, so changing the picked text searches again.
				clickSearch = null;
				Message msg = new Message();
				msg.what = 1;
				msg.obj = searchContent;
				handler.sendMessageDelayed(msg, 500);
			}
		});
	}
	
	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		context = this;
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		setRightButtonAction("保存",onSaveClickListener);
	}
	
	private Handler handler = new Handler()
	{
		@Override
		public void dispatchMessage(final Message msg)
		{
			switch (msg.what)
			{
			// Runs on the main thread once the delay expires. query is final, so the callback
			// compares the text that was searched, not whatever the field holds now.
			case 1:
				final String query = (String)msg.obj;
				EntityThrinkUtils.thrinkSearch(context, query, 6,
						new EntityThrinkUtils.ThrinkCallBack()
						{

							@Override
							public void start()
							{
							}

							@Override
							public void end(final List<EntityThrinkBean> datas)
							{
								// A null or empty result leaves any existing suggestions as they
								// are.
								if (datas == null
										|| datas.isEmpty())
								{
									return;
								}
								// A pick made while this search was in flight wins, so results for
								// the picked text are not shown.
								if (!TextUtils
										.isEmpty(clickSearch)
										&& (query
												.equals(clickSearch)))
								{
									return;
								}
								adapter = new EditArrayAdapter(
										context, datas);
								mEditName.setAdapter(adapter);
								mEditName.showDropDown();
							}
						});
			default:
				break;
			}
		};
	};
	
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
				WidgetUtil.ToastMessage(PlaceDetailActivity.this, R.string.please_fill_the_necessary_item);
				return;
			}
			if(mIndex == -1) {
				UserPlaceInfo userPlaceInfo = new UserPlaceInfo();
				setPlaceInfo(userPlaceInfo);
				addPlaceInfo(userPlaceInfo);
			} else if (mIndex >= 0 && mIndex < DataUtil.createPlaceInfo().size()) {
				UserPlaceInfo userPlaceInfo = (UserPlaceInfo) DataUtil.createPlaceInfo().get(mIndex);
				setPlaceInfo(userPlaceInfo);
				savePlaceInfo(userPlaceInfo);
			}
		}

		// Both fields are copied straight from the form. The name is non-empty because of the
		// check above, while the remarks may be empty.
		private void setPlaceInfo(UserPlaceInfo userPlaceInfo) {
			userPlaceInfo.setName(mEditName.getText().toString());
			userPlaceInfo.setRemarks(mEditRemarks.getText().toString());
		}
	};
	
	private TaskManager taskManager = new TaskManager();
	private UpdatePlaceInfoTask mUpdatePlaceInfoTask;
	private AddPlaceInfoTask mAddPlaceInfoTask;

	protected void savePlaceInfo(final UserPlaceInfo userPlaceInfo) {
		// Taps are ignored while an update is RUNNING, which avoids duplicate requests.
		if (mUpdatePlaceInfoTask != null
				&& mUpdatePlaceInfoTask.getStatus() == AsyncTask.Status.RUNNING)
			return;
		mUpdatePlaceInfoTask = new UpdatePlaceInfoTask(context, userPlaceInfo,
				localization.getLanguage("save_to_server")) {
			// The entry is already in the shared list and was edited in place by setPlaceInfo, so
			// only the index is returned.
			protected void onExecuteOk() {
				super.onExecuteOk();
				Intent intent = new Intent();
				intent.putExtra("index", mIndex);
				setResult(RESULT_OK, intent);
				finish();
			};
		};
		// Exceptions from execute are dropped, and the task is registered with taskManager either
		// way.
		try {
			this.mUpdatePlaceInfoTask.execute(new Void[0]);
		} catch (Exception $e) {
		} finally {
			this.taskManager.addTask(this.mUpdatePlaceInfoTask);
		}
	}

	protected void addPlaceInfo(final UserPlaceInfo userPlaceInfo) {
		if (this.mAddPlaceInfoTask != null
				&& this.mAddPlaceInfoTask.getStatus() == AsyncTask.Status.RUNNING)
			return;
		this.mAddPlaceInfoTask = new AddPlaceInfoTask(context, userPlaceInfo,
				localization.getLanguage("save_to_server")) {
			protected void onExecuteOk() {
				// Here super runs before the ids are copied. The entry joins the shared list only
				// after it has its id and userId.
				super.onExecuteOk();
				UserPlaceInfo resultUserPlaceInfo = getUserPlaceInfo();
				userPlaceInfo.setId(resultUserPlaceInfo.getId());
				userPlaceInfo.setUserId(resultUserPlaceInfo.getUserId());
				DataUtil.createPlaceInfo().add(userPlaceInfo);
				Intent intent = new Intent();
				intent.putExtra("index", mIndex);
				intent.putExtra("result", userPlaceInfo);
				setResult(RESULT_OK, intent);
				finish();
			};
		};
		try {
			this.mAddPlaceInfoTask.execute(new Void[0]);
		} catch (Exception $e) {
		} finally {
			this.taskManager.addTask(this.mAddPlaceInfoTask);
		}
	}
}
