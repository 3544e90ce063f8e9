/*
 * Edits one education entry (school name, entry year, school type, department and remarks) and
 * saves it to the server, either as a new record or as an update of an entry in the shared
 * DataUtil.createLearningInfo() list. The year and type are chosen on separate screens started
 * with request codes 1 and 2, and onActivityResult copies the returned value into the matching
 * label. Each edit of the school name queues message 1 on the handler 500 ms later; the handler
 * calls EntityThrinkUtils.thrinkSearch, and a picked suggestion is kept in clickSearch so that
 * matching text does not search again. Saving needs name, year and type, then runs
 * AddLearningInfoTask for mIndex -1 or UpdateLearningInfoTask for a valid position. On success
 * either task returns RESULT_OK with the index and closes the screen.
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
import android.widget.TextView;

import com.renrato.android.card.adapter.EditArrayAdapter;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.model.EntityThrinkBean;
import com.renrato.android.task.AddLearningInfoTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.task.UpdateLearningInfoTask;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.EntityThrinkUtils;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.UserLearningInfo;

import java.util.List;

public class LearnDetailActivity extends BaseActivity
{
	
	private AutoCompleteTextView 	mEditSchoolName;
	private TextView 				mTextSchoolInYear;
	private TextView 				mTextSchoolType;
	private EditText 				mEditDepartment;
	private EditText 				mEditRemarks;
	
	private UpdateLearningInfoTask	mUpdateLearningInfoTask	= null;
	private AddLearningInfoTask		mAddLearningInfoTask	= null;
	
	/**
	 * Request codes that tell onActivityResult which picker returned: 1 for the year screen, 2 for
	 * the school type screen.
	 */
	private final int				REQUEST_CODE_SELECT_YEAR	= 1;
	private final int				REQUEST_CODE_SELECT_TYPE	= 2;
	
	/**
	 * -1 marks a new entry, and 0 to size-1 is a position in DataUtil.createLearningInfo(). A
	 * missing index extra gives 0.
	 */
	private int						mIndex;
	/**
	 * Last suggestion picked from the school name dropdown, or null once the text stops matching
	 * it.
	 */
	private String	clickSearch;
	private EditArrayAdapter adapter;
	private Activity context;
	
	@Override
	protected int getLayout() 
	{
		return R.layout.activity_myinfo_learn_detail;
	}
	
	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("learn_info");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mEditSchoolName = (AutoCompleteTextView) findViewById(R.id.edit_learn_detail_school_name);
		mEditDepartment = (EditText) findViewById(R.id.edit_learn_detail_department);
		mEditRemarks = (EditText) findViewById(R.id.edit_learn_detail_remarks);
		
		mTextSchoolInYear = (TextView) findViewById(R.id.text_learn_detail_school_in_year);
		mTextSchoolInYear.setOnClickListener(mYearClickListener);
		
		mTextSchoolType = (TextView) findViewById(R.id.text_learn_detail_school_type);
		mTextSchoolType.setOnClickListener(mTypeClickListener);
		
		Intent intent = getIntent();
		mEditSchoolName.setText(intent.getStringExtra("school_name"));
		Selection.setSelection(mEditSchoolName.getText(), mEditSchoolName.getText().toString().length());
		mEditDepartment.setText(intent.getStringExtra("department"));
		mEditRemarks.setText(intent.getStringExtra("remarks"));
		// Year and type arrive from the intent as display text and are saved back as that same
		// label text.
		mTextSchoolInYear.setText(intent.getStringExtra("school_in_year"));
		mTextSchoolType.setText(intent.getStringExtra("school_type"));
		mIndex = intent.getIntExtra("index", 0);
		
		initListener();
	}
	
	
	private void initListener() {
	    
	    mEditSchoolName.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(mEditSchoolName.isPopupShowing()){
                    mEditSchoolName.dismissDropDown();
                }
                // Read from the current adapter before it is detached below; the cast needs String
                // items.
                clickSearch = (String) mEditSchoolName.getAdapter().getItem(position);
                if(adapter != null) {
                    adapter.notifyDataSetInvalidated();
                    adapter = null;
                }
                // With no adapter, old suggestions cannot reappear until a new search result
                // attaches one.
                mEditSchoolName.setAdapter(null);
            }
        });
	    
	    mEditSchoolName.addTextChangedListener(new TextWatcher() {
	        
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
                // Trimmed so that trailing spaces do not count as a change from the picked name.
                String searchContent = s.toString().trim();
                // Different text forgets the pick and queues a search for 500 ms later. The
                // removeMessages call just above cancels any still-waiting one, so only the text
                // left after a pause is searched.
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
			// School name, year and type must all be non-empty; department and remarks may be
			// blank.
			if (TextUtils.isEmpty(mEditSchoolName.getText()) 
					|| TextUtils.isEmpty(mTextSchoolInYear.getText()) 
					|| TextUtils.isEmpty(mTextSchoolType.getText()))
			{
				WidgetUtil.ToastMessage(LearnDetailActivity.this, R.string.please_fill_the_necessary_item);
			} else {
				CommonUtils.hideInputMethod(context, v);
				// -1 creates a record, and an index inside the shared list updates that record in
				// place. Any other index starts nothing.
				if (mIndex == -1) {
					UserLearningInfo userLearningInfo = new UserLearningInfo();
					setLearningInfo(userLearningInfo);
					addLearnInfo(userLearningInfo);
				} else if (mIndex >= 0 && mIndex < DataUtil.createLearningInfo().size()) {
					// setLearningInfo writes into the list's own object, so the list shows the
					// edits before the server replies.
					UserLearningInfo userLearningInfo = DataUtil.createLearningInfo().get(mIndex);
					setLearningInfo(userLearningInfo);
					saveLearnInfo(userLearningInfo);
				}
			}
		}

		private void setLearningInfo(UserLearningInfo userLearningInfo) {
			userLearningInfo.setSchoolName(mEditSchoolName.getText().toString());
			userLearningInfo.setSchoolInYear(mTextSchoolInYear.getText().toString());
			userLearningInfo.setSchoolType(mTextSchoolType.getText().toString());
			userLearningInfo.setDepartment(mEditDepartment.getText().toString());
			userLearningInfo.setRemarks(mEditRemarks.getText().toString());
		}
	};
	
    /**
     * Handles message 1, whose obj is the trimmed school name to look up, by starting the
     * suggestion search.
     */
    private Handler	handler	= new Handler()
    {
        public void dispatchMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    final String query = (String) msg.obj;
                    EntityThrinkUtils.thrinkSearch(context, query, 400, new EntityThrinkUtils.ThrinkCallBack() {
                                @Override
                                public void start()
                                {
                                
                                }
                                
                                @Override
                                public void end(List<EntityThrinkBean> asList)
                                {
                                    // The dropdown opens only for a non-empty result whose query
                                    // is not the name already picked, so a search queued for the
                                    // picked name leaves it closed.
                                    if(asList != null && !asList.isEmpty() && (TextUtils.isEmpty(clickSearch) || !query.equals(clickSearch))) {
	                                    adapter = new EditArrayAdapter(context, asList);
	                                    mEditSchoolName.setAdapter(adapter);
	                                    mEditSchoolName.showDropDown();
                                    
                                    }
                                }
                            });
                    break;
                    
                default:
                    break;
            }
        }
    };
	
	private TaskManager taskManager = new TaskManager();
	protected void saveLearnInfo(UserLearningInfo userLearningInfo)
	{
		// Returns while the previous update is still RUNNING, so repeated taps send one request.
		if (mUpdateLearningInfoTask != null 
				&& mUpdateLearningInfoTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			return;
		}
		
		mUpdateLearningInfoTask = new UpdateLearningInfoTask(context, userLearningInfo
				, localization.getLanguage("save_to_server")) {
			@Override
			protected void onExecuteOk() {
				super.onExecuteOk();
				Intent intent = new Intent();
				// Only the index goes back; the changed data already sits in the shared list.
				intent.putExtra("index", mIndex);
				setResult(RESULT_OK, intent);
				finish();
			}
		};
		try {
			mUpdateLearningInfoTask.execute();
		} catch (Exception e) {
		} finally {
			// Added to taskManager whether execute succeeded or threw.
			taskManager.addTask(mUpdateLearningInfoTask);
		}

	}
	
	protected void addLearnInfo(final UserLearningInfo info)
	{
		if (mAddLearningInfoTask != null 
				&& mAddLearningInfoTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			return;
		}
		
		mAddLearningInfoTask = new AddLearningInfoTask(context, info
				, localization.getLanguage("save_to_server")) {
			@Override
			protected void onExecuteOk() {
				super.onExecuteOk();
				// Takes the ids the server assigned from the task's returned record and copies
				// them onto the submitted object. That object is then appended to the shared list
				// and also returned under the result extra.
				UserLearningInfo userLearningInfo = getUserLearningInfo();
				info.setId(userLearningInfo.getId());
				info.setUserId(userLearningInfo.getUserId());
				DataUtil.createLearningInfo().add(info);
				
				Intent intent = new Intent();
				intent.putExtra("index", mIndex);
				intent.putExtra("result", info);
				setResult(RESULT_OK, intent);
				finish();
			}
		};
		try {
			mAddLearningInfoTask.execute();
		} catch (Exception e) {
		}finally {
			taskManager.addTask(mAddLearningInfoTask);
		}
	}
	
	private View.OnClickListener	mYearClickListener	= new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(LearnDetailActivity.this, SelectYearActivity.class);
			// The current label goes along under the year extra; the reply arrives in
			// onActivityResult with request code 1.
			intent.putExtra("year", mTextSchoolInYear.getText());
			startActivityForResult(intent, REQUEST_CODE_SELECT_YEAR);
		}
	};
	
	private View.OnClickListener	mTypeClickListener	= new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(LearnDetailActivity.this, SelectSchoolTypeActivity.class);
			// Same as the year picker, with the type extra and request code 2.
			intent.putExtra("type", mTextSchoolType.getText());
			startActivityForResult(intent, REQUEST_CODE_SELECT_TYPE);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK replies change a label; a cancelled picker leaves the old value. Each
		// reply is read from the same key it was sent with, year or type.
		switch (resultCode)
		{
			case RESULT_OK:
				// data and its extras are used without a null check, so a picker returning
				// RESULT_OK must supply an intent with extras.
				Bundle b = data.getExtras();
				switch (requestCode)
				{
					case REQUEST_CODE_SELECT_YEAR:
						mTextSchoolInYear.setText(b.getString("year"));
						break;
						
					case REQUEST_CODE_SELECT_TYPE:
						mTextSchoolType.setText(b.getString("type"));
					default:
						break;
				}
			default:
				break;
		}
	}
	
}
