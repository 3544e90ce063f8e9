/*
 * Edits one interest entry (name and remarks) and saves it to the server, either as a new record
 * or as an update of an entry in the shared DataUtil.createInterestInfo() list. Each edit of the
 * name queues message 1 on the handler 500 ms later; the handler runs
 * EntityThrinkUtils.thrinkSearch, and its callback fills and opens the suggestion dropdown. A
 * picked suggestion is kept in clickSearch, so text matching it does not start a fresh lookup.
 * Saving runs AddInterestInfoTask when mIndex is -1 and UpdateInterestInfoTask for a valid list
 * position; on success either task returns RESULT_OK with the index and closes the screen.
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
import com.renrato.android.task.AddInterestInfoTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.task.UpdateInterestInfoTask;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.EntityThrinkUtils;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.UserInterestInfo;

import java.util.List;

public class InterestDetailActivity extends BaseActivity 
{
	
	private AutoCompleteTextView 	mEditName;
	private EditText 				mEditRemarks;
	
	private AddInterestInfoTask		mAddInterestInfoTask		= null;
	private UpdateInterestInfoTask	mUpdateInterestInfoTask		= null;
	/**
	 * Text of the last suggestion the user picked, or null. afterTextChanged clears it once the
	 * trimmed text differs from it, and both the watcher and the search callback compare against
	 * it.
	 */
	private String                  clickSearch;
	private EditArrayAdapter adapter;
	private Activity context;
	
    /**
     * Runs the suggestion search for message 1, whose obj is the trimmed query string. Overriding
     * dispatchMessage handles the message directly on this handler.
     */
    private Handler	handler = new Handler()
    {
        public void dispatchMessage(Message msg) 
        {
            switch (msg.what) 
            {
                case 1:
                    final String query = (String) msg.obj;
                    EntityThrinkUtils.thrinkSearch(context, query, 501, new EntityThrinkUtils.ThrinkCallBack() {
                        
                        private EditArrayAdapter adapter;
                        
                        @Override
                        public void start()
                        {
                        
                        }
                        
                        @Override
                        public void end(List<EntityThrinkBean> asList)
                        {
                            // Suggestions show only when the lookup found something and its query
                            // is not the suggestion already picked. For example, after picking
                            // "Tennis", a search that ran for "Tennis" is ignored, while a
                            // non-empty result for "Ten" still opens the list.
                            if(asList != null && !asList.isEmpty() && (TextUtils.isEmpty(clickSearch) || !query.equals(clickSearch))) {
	                            adapter = new EditArrayAdapter(context, asList);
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
	
	/**
	 * Position of the entry being edited: -1 means a new entry, and 0 to size-1 means a position
	 * in DataUtil.createInterestInfo(). It is 0 when the starting intent has no index extra.
	 */
	private int	mIndex;

	@Override
	protected int getLayout() 
	{
		return R.layout.activity_myinfo_interest_detail;
	}
	
	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("interest_info");
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mEditName = (AutoCompleteTextView) findViewById(R.id.edit_interest_detail_name);
		mEditRemarks = (EditText) findViewById(R.id.edit_interest_detail_remarks);
		
		Intent intent = getIntent();
		
		mEditName.setText(intent.getStringExtra("name"));
		Selection.setSelection(mEditName.getText(), mEditName.getText().toString().length());
		
		mEditRemarks.setText(intent.getStringExtra("remarks"));
		mIndex = intent.getIntExtra("index", 0);
		
		initListener();
	}

    private void initListener() {
        
        mEditName.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(mEditName.isPopupShowing()){
                    mEditName.dismissDropDown();
                }
                // The picked item is read through the view's current adapter, so this must run
                // before setAdapter(null). The cast needs that adapter to return String items.
                clickSearch = (String) mEditName.getAdapter().getItem(position);
                if(adapter != null) {
                    adapter.notifyDataSetInvalidated();
                    adapter = null;
                }
                // Detaching the adapter drops the old suggestions, so the list stays hidden until
                // the next search result attaches a new one.
                mEditName.setAdapter(null);
            }
        });
        
        mEditName.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                
            }
            
            @Override
            public synchronized void afterTextChanged(Editable s)
            {
                // Restart the delayed suggestion search unless the text is the picked suggestion
                handler.removeMessages(1);
                // Trimming means "Tennis " still equals a picked "Tennis" and does not trigger a
                // search.
                String searchContent = s.toString().trim();
                // When the text differs from the pick, the pick is forgotten and a search is
                // queued. The removeMessages call above cancels any earlier pending one, so typing
                // "t", "e", "n" quickly sends only "ten" after a 500 ms pause.
                if(TextUtils.isEmpty(clickSearch) || !searchContent.equals(clickSearch)){
                    clickSearch = null;
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = searchContent;
                    handler.sendMessageDelayed(msg,500);
                }
            }
        });
    }

    @Override
	protected void ensureUi() throws BaseException
	{
		super.ensureUi();
		
		context = this;
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		setRightButtonAction("保存", onSaveClickListener);
	}
	
	private View.OnClickListener	onBackClickListener	= new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			finish();
		}
	};
	
	private View.OnClickListener	onSaveClickListener	= new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			// Only the name is required; empty remarks are saved as an empty string.
			if (TextUtils.isEmpty(mEditName.getText())) {
				WidgetUtil.ToastMessage(InterestDetailActivity.this, R.string.please_fill_the_necessary_item);
			} else {
				CommonUtils.hideInputMethod(context, v);
				// An index that is neither -1 nor inside the shared list starts no task, and the
				// screen stays open.
				if (mIndex == -1) {
					UserInterestInfo userInterestInfo = new UserInterestInfo();
					setInterestInfo(userInterestInfo);
					addInterestInfo(userInterestInfo);
				} else if (mIndex >= 0 && mIndex < DataUtil.createInterestInfo().size()) {
					// setInterestInfo changes the very object held in the shared list, so the list
					// holds the new values before the update request runs.
					UserInterestInfo userInterestInfo = DataUtil.createInterestInfo().get(mIndex);
					setInterestInfo(userInterestInfo);
					saveInterestInfo(userInterestInfo);
				}
			}
			
		}

		private void setInterestInfo(UserInterestInfo userInterestInfo) {
			userInterestInfo.setName(mEditName.getText().toString());
			userInterestInfo.setRemarks(mEditRemarks.getText().toString());
		}
	};

	private TaskManager taskManager = new TaskManager();
	protected void saveInterestInfo(UserInterestInfo params) 
	{
		// A second tap while the previous update is still RUNNING returns here instead of sending
		// the same request twice.
		if (mUpdateInterestInfoTask != null 
				&& mUpdateInterestInfoTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			return;
		}
		
		mUpdateInterestInfoTask = new UpdateInterestInfoTask(context, params
				, localization.getLanguage("save_to_server")) {
			
			@Override
			protected void onExecuteOk() {
				super.onExecuteOk();
				Intent intent = new Intent();
				intent.putExtra("index", mIndex);
				setResult(RESULT_OK, intent);
				finish();
			}
		};
		
		try {
			mUpdateInterestInfoTask.execute();
		} catch (Exception e) {
		} finally {
			// The task is handed to taskManager whether or not execute threw.
			taskManager.addTask(mUpdateInterestInfoTask);
		}

		
	}

	protected void addInterestInfo(final UserInterestInfo params) 
	{
		if(mAddInterestInfoTask != null 
				&& mAddInterestInfoTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			return;
		}
		mAddInterestInfoTask = new AddInterestInfoTask(context, params
				, localization.getLanguage("save_to_server")) {
			@Override
			protected void onExecuteOk() {
				super.onExecuteOk();
				// Copies the user id and record id from the task's returned UserInterestInfo into
				// the edited object, then appends it to the shared list. The new entry therefore
				// carries those ids before it is returned under the result extra.
				params.setUserId(getUserInterestInfo().getUserId());
				params.setId(getUserInterestInfo().getId());
				DataUtil.createInterestInfo().add(params);
				
				Intent intent = new Intent();
				intent.putExtra("index", mIndex);
				intent.putExtra("result", params);
				setResult(RESULT_OK, intent);
				finish();
			}
		};
		try {
			mAddInterestInfoTask.execute();
		} catch (Exception e) {
		}finally {
			taskManager.addTask(mAddInterestInfoTask);
		}
	}

	
}
