/*
 * Lets the user enter a company name and a position for one work entry, offers server suggestions
 * for both fields while typing, and saves the entry to the server. The launching intent supplies
 * the starting texts and an index. An index of -1 creates a new entry through AddWorkInfoTask; an
 * index inside DataUtil.createWorkInfo() updates that list item through UpdateWorkInfoTask. The
 * text watchers post delayed messages to the handler, which runs EntityThrinkUtils.thrinkSearch
 * and fills the dropdown. Item clicks record the picked text so that results for that same text
 * are not shown again. When a save succeeds, the task callback returns RESULT_OK with the index
 * and closes the activity.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.renrato.android.card.adapter.EditArrayAdapter;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.model.EntityThrinkBean;
import com.renrato.android.task.AddWorkInfoTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.task.UpdateWorkInfoTask;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.EntityThrinkUtils;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.UserWorkInfo;

import java.util.List;

public class WorkDetailActivity extends BaseActivity {
    private TaskManager taskManager = new TaskManager();
    private AutoCompleteTextView mEditCompanyName;
    private AutoCompleteTextView mEditPosition;
    private int mIndex;
    private AddWorkInfoTask mAddWorkInfoTask;
    private UpdateWorkInfoTask mUpdateWorkInfoTask;
    private EditArrayAdapter companyAdapter;
    private EditArrayAdapter positionAdapter;
    /**
     * Last company suggestion the user picked, or null. While the field text equals it, no new
     * search is queued and results for that query are dropped.
     */
    private String clickSearch;
    private String clickSearchPosition;

    /**
     * Message what 1 searches companies with type code 300, and what 2 searches positions with
     * type code 301. In both cases msg.obj carries the trimmed field text.
     */
    private Handler handler = new Handler() {

        @Override
        public void dispatchMessage(final Message msg) {
            final String query = (String) msg.obj;
            switch (msg.what) {
                case 1:
                    EntityThrinkUtils.thrinkSearch(context, query, 300, new EntityThrinkUtils.ThrinkCallBack() {

                        @Override
                        public void start() {

                        }

                        @Override
                        public void end(List<EntityThrinkBean> asList) {
                            // Results are dropped when empty or when the query matches the picked
                            // suggestion. For example, after picking "Acme", a search for "Acme"
                            // queued by that same text change returns later and is ignored, so the
                            // dropdown does not reopen over the choice.
                            if (asList != null && !asList.isEmpty()
                                    && (TextUtils.isEmpty(clickSearch) || !query.equals(clickSearch))) {
                                // A new adapter is built for each result set, replacing the one
                                // cleared when an item was clicked.
                                companyAdapter = new EditArrayAdapter(context, asList);
                                mEditCompanyName.setAdapter(companyAdapter);
                                mEditCompanyName.showDropDown();
                            }
                        }
                    });
                    break;
                case 2:
                    EntityThrinkUtils.thrinkSearch(context, query, 301, new EntityThrinkUtils.ThrinkCallBack() {

                        @Override
                        public void start() {

                        }

                        @Override
                        public void end(List<EntityThrinkBean> asList) {
                            // Same rule as for companies, checked against clickSearchPosition.
                            if (asList != null && !asList.isEmpty()
                                    && (TextUtils.isEmpty(clickSearchPosition) || !query.equals(clickSearchPosition))) {
                                positionAdapter = new EditArrayAdapter(context, asList);
                                mEditPosition.setAdapter(positionAdapter);
                                mEditPosition.showDropDown();
                            }
                        }
                    });
                    break;
            }
        }

    };

    @Override
    protected int getLayout() {
        return R.layout.activity_myinfo_work_detail;
    }

    @Override
    protected String getActivityTitle() {
        return localization.getLanguage("work_info");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEditCompanyName = (AutoCompleteTextView) findViewById(R.id.edit_work_detail_company_name);
        mEditCompanyName.setHorizontallyScrolling(false);
        mEditPosition = (AutoCompleteTextView) findViewById(R.id.edit_work_detail_position);

        Intent intent = getIntent();
        mEditCompanyName.setText(intent.getStringExtra("company_name"));
        // Places the cursor after the prefilled company name.
        Selection.setSelection(mEditCompanyName.getText(), mEditCompanyName.getText().toString().length());
        mEditPosition.setText(intent.getStringExtra("position"));
        // If the extra is missing, this defaults to 0, so the save edits the first list entry
        // rather than creating one.
        mIndex = intent.getIntExtra("index", 0);
        initListener();
    }

    @Override
    protected void ensureUi() throws BaseException {
        super.ensureUi();
        // The handler callbacks, the toast and the tasks all read this context field.
        context = this;
        setLeftAction(R.drawable.title_back_action, onBackClickListener);
        setRightButtonAction("保存", onSaveClickListener);
    }

    private void initListener() {
        mEditCompanyName.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mEditCompanyName.isPopupShowing()) {
                    mEditCompanyName.dismissDropDown();
                }
                // The pick is stored so that the pending search for this text is ignored in end(),
                // and later edits that leave the text equal to it are not searched.
                clickSearch = (String) mEditCompanyName.getAdapter().getItem(position);
                if (companyAdapter != null) {
                    companyAdapter.notifyDataSetInvalidated();
                    companyAdapter = null;
                }
                // Detaching the adapter stops the old suggestion list from filtering and popping
                // up until a new search result installs a fresh one.
                mEditCompanyName.setAdapter((ArrayAdapter<?>) null);
            }
        });
        mEditCompanyName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public final synchronized void afterTextChanged(Editable s) {
                // Debounce: search only after typing pauses for 500 ms
                handler.removeMessages(1);
                String searchContent = s.toString().trim();
                // A changed text clears the pick, so retyping the same value later searches again.
                // A search is then queued for 500 ms. For example, typing "Ac" and then "Acm"
                // within 500 ms removes the first message, so only "Acm" is searched.
                if (TextUtils.isEmpty(clickSearch) || !searchContent.equals(clickSearch)) {
                    clickSearch = null;
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = searchContent;
                    handler.sendMessageDelayed(msg, 500);
                }
            }
        });
        mEditPosition.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mEditPosition.isPopupShowing()) {
                    mEditPosition.dismissDropDown();
                }
                clickSearchPosition = (String) mEditPosition.getAdapter().getItem(position);
                if (positionAdapter != null) {
                    positionAdapter.notifyDataSetInvalidated();
                    positionAdapter = null;
                }
                mEditPosition.setAdapter((ArrayAdapter<?>) null);
            }
        });
        mEditPosition.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public final synchronized void afterTextChanged(Editable s) {
                // Debounce: search only after typing pauses for 500 ms
                handler.removeMessages(2);
                String searchContent = s.toString().trim();
                // Same pick check and debounce as the company field, using message what 2.
                if (TextUtils.isEmpty(clickSearchPosition) || !searchContent.equals(clickSearchPosition)) {
                    clickSearchPosition = null;
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = searchContent;
                    handler.sendMessageDelayed(msg, 500);
                }

            }
        });
    }

    private OnClickListener onBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private OnClickListener onSaveClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the company name is required; the position may be empty.
            if (TextUtils.isEmpty(mEditCompanyName.getText())) {
                WidgetUtil.ToastMessage(WorkDetailActivity.this, R.string.please_fill_the_necessary_item);
            } else {
                CommonUtils.hideInputMethod(context, v);
                // An index of -1 adds a new entry. An index outside the list (say 5 when the list
                // has 3 items) matches neither branch, so nothing is saved and no message is
                // shown.
                if (mIndex == -1) {
                    UserWorkInfo info = new UserWorkInfo();
                    setWorkInfo(info);
                    addWorkInfo(info);
                } else if (mIndex >= 0 && mIndex < DataUtil.createWorkInfo().size()) {
                    // The list item itself is edited in place, so the shared list reflects the new
                    // values even before the server replies.
                    UserWorkInfo info = DataUtil.createWorkInfo().get(mIndex);
                    setWorkInfo(info);
                    saveWorkInfo(info);
                }

            }
        }

        // Overwrites every field, not just the two edited ones. Dates and department become "0",
        // the current flag becomes 1, and industry and remarks become empty. WorkInfoAdapter shows
        // an end date of "0" as the so-far label.
        private void setWorkInfo(UserWorkInfo info) {
            info.setCompanyName(mEditCompanyName.getText().toString());
            info.setCurrented(1);
            info.setStartDate("0");
            info.setDepartment("0");
            info.setEndDate("0");
            info.setIndustryName("");
            info.setPositionName(mEditPosition.getText().toString());
            info.setRemarks("");
        }
    };

    protected void saveWorkInfo(final UserWorkInfo userWorkInfo) {
        // A new task starts only if none is running, so extra taps on save during a request are
        // ignored.
        if (mUpdateWorkInfoTask == null || mUpdateWorkInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
            mUpdateWorkInfoTask = new UpdateWorkInfoTask(context, userWorkInfo, localization.getLanguage("save_to_server")) {

                @Override
                protected void onExecuteOk() {
                    super.onExecuteOk();
                    // Copies the server's id, user id and company id onto the edited entry before
                    // the result is returned.
                    UserWorkInfo userWorkInfo2 = getUserWorkInfo();
                    userWorkInfo.setId(userWorkInfo2.getId());
                    userWorkInfo.setUserId(userWorkInfo2.getUserId());
                    userWorkInfo.setCompany_id(userWorkInfo2.getCompany_id());
                    Intent intent = new Intent();
                    intent.putExtra("index", mIndex);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            };
            // Any exception thrown by execute is swallowed. The task is registered with
            // taskManager either way.
            try {
                mUpdateWorkInfoTask.execute();
            } catch (Exception e1) {
            } finally {
                taskManager.addTask(mUpdateWorkInfoTask);
            }
        }
    }

    protected void addWorkInfo(final UserWorkInfo info) {
        if (mAddWorkInfoTask == null || mAddWorkInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
            mAddWorkInfoTask = new AddWorkInfoTask(context, info, localization.getLanguage("save_to_server")) {
                @Override
                protected void onExecuteOk() {

                    // Server-assigned ids are copied onto the new entry before it is appended to
                    // the shared list and returned under "result", with index -1.
                    UserWorkInfo userWorkInfo = getUserWorkInfo();
                    info.setId(userWorkInfo.getId());
                    info.setUserId(userWorkInfo.getUserId());
                    info.setCompany_id(userWorkInfo.getCompany_id());
                    super.onExecuteOk();
                    DataUtil.createWorkInfo().add(info);
                    Intent intent = new Intent();
                    intent.putExtra("index", mIndex);
                    intent.putExtra("result", info);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            };
            try {
                mAddWorkInfoTask.execute();
            } catch (Exception e1) {
            } finally {
                taskManager.addTask(mAddWorkInfoTask);
            }
        }
    }

}
