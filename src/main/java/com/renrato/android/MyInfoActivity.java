/*
 * Shows and edits the signed-in user's profile. It fetches the full detail from the server and
 * fills the basic and contact fields and five lists: learning, work, skill, interest and place.
 * The parsed UserDetailInfo in mUserDetailInfo is the shared state: text edits, picker results and
 * list changes are written into it and sent back by update or delete tasks. mHasGetUserDetail
 * gates most actions until the first fetch succeeds. List row edits and picker choices round-trip
 * through startActivityForResult and onActivityResult. Delete requests from the list adapters
 * arrive as Messages on handler and pass through a confirm dialog.
 */
package com.renrato.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.task.DeleteInterestInfoTask;
import com.renrato.android.task.DeleteLearningInfoTask;
import com.renrato.android.task.DeletePlaceInfoTask;
import com.renrato.android.task.DeleteSkillInfoTask;
import com.renrato.android.task.DeleteWorkInfoTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.task.UpdateBasicInfoTask;
import com.renrato.android.task.UpdateContactInfoTask;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.DateUtil;
import com.renrato.android.util.JsonUtil;
import com.renrato.android.util.LunarUtil;
import com.renrato.android.util.TextUtil;
import com.renrato.error.BaseException;
import com.renrato.type.UserBasicInfo;
import com.renrato.type.UserContactInfo;
import com.renrato.type.UserDetailInfo;
import com.renrato.type.UserInterestInfo;
import com.renrato.type.UserLearningInfo;
import com.renrato.type.UserPlaceInfo;
import com.renrato.type.UserSkillInfo;
import com.renrato.type.UserWorkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

/**
 * The overrides getLayout, getActivityTitle and ensureUi supply this screen's layout, title and
 * title-bar actions. The fields localization and context used throughout are not declared here and
 * come from BaseActivity.
 */
public class MyInfoActivity extends BaseActivity {
	/**
	 * The basic and contact buttons act as save buttons: they are hidden after a fetch or a save
	 * and shown again by any edit. The other five buttons toggle their section's editing mode.
	 */
	private Button mBtnEditBasicInfo = null;
	private Button mBtnEditContactInfo = null;
	private Button mBtnEditLearnInfo = null;
	private Button mBtnEditWorkInfo = null;
	private Button mBtnEditSkillInfo = null;
	private Button mBtnEditInterestInfo = null;
	private Button mBtnEditPlaceInfo = null;

	/**
	 * Any text change in these three fields reveals mBtnEditBasicInfo through basicInfoWatcher.
	 */
	private EditText mEditName = null;
	private EditText mEditEName = null;
	private EditText mEditNickName = null;

	/**
	 * Any text change in these twelve contact fields reveals mBtnEditContactInfo through
	 * contactInfoWatcher.
	 */
	private EditText mEditMobile = null;
	private EditText mEditMobileWork = null;
	private EditText mEditQQ = null;
	private EditText mEditQQ2 = null;
	private EditText mEditEmail = null;
	private EditText mEditEmailWork = null;
	private EditText mEditPhone = null;
	private EditText mEditFax = null;
	private EditText mEditWeibo = null;
	private EditText mEditWeixin = null;
	private EditText mEditHomeAddress = null;
	private EditText mEditWorkAddress = null;

	/**
	 * Filled from the server and changed by picker results. Lunar and star have no click listener
	 * and change only when a birthday is picked.
	 */
	private TextView mTextSex = null;
	private TextView mTextBirthday = null;
	private TextView mTextLunar = null;
	private TextView mTextStar = null;
	private TextView mTextRelationship = null;
	private TextView mTextBloodType = null;
	private TextView mTextCity = null;
	private TextView mTextHometownCity = null;

	/**
	 * Add links that are visible only in their section's editing mode and only below that
	 * section's count limit.
	 */
	private TextView mTextAddLearnInfo = null;
	private TextView mTextAddWorkInfo = null;
	private TextView mTextAddSkillInfo = null;
	private TextView mTextAddInterestInfo = null;
	private TextView mTextAddPlaceInfo = null;

	/**
	 * Each list's height is set by setListViewHeightBasedOnChildren to fit every row, after each
	 * adapter swap done by a fetch or a delete.
	 */
	private ListView mListLearnInfo = null;
	private ListView mListWorkInfo = null;
	private ListView mListSkillInfo = null;
	private ListView mListInterestInfo = null;
	private ListView mListPlaceInfo = null;

	/**
	 * Recreated rather than updated on every fetch, row-edit result and delete. Each wraps the
	 * matching list inside mUserDetailInfo and receives handler so its rows can request deletes.
	 */
	private LearnInfoAdapter mLearnInfoAdapter = null;
	private WorkInfoAdapter mWorkInfoAdapter = null;
	private SkillInfoAdapter mSkillInfoAdapter = null;
	private InterestInfoAdapter mInterestInfoAdapter = null;
	private PlaceInfoAdapter mPlaceInfoAdapter = null;

	/**
	 * Every save and delete task is passed to it from a finally block, whether or not execute
	 * succeeded.
	 */
	private TaskManager taskManager = new TaskManager();
	/**
	 * Holds the latest task of each kind. A new request of the same kind is ignored while the held
	 * task's status is RUNNING, so at most one of each kind runs at a time.
	 */
	private UpdateBasicInfoTask mUpdateBasicInfoTask = null;
	private UpdateContactInfoTask mUpdateContactInfoTask = null;
	private DeleteLearningInfoTask mDeleteLearningInfoTask = null;
	private DeleteWorkInfoTask mDeleteWorkInfoTask = null;
	private DeleteSkillInfoTask mDeleteSkillInfoTask = null;
	private DeleteInterestInfoTask mDeleteInterestInfoTask = null;
	private DeletePlaceInfoTask mDeletePlaceInfoTask = null;
	/**
	 * Becomes true only after a fetch has been parsed and all views filled. Before that,
	 * mUserDetailInfo and the adapters are null, so the save, picker, city and editing methods
	 * check this flag and return early.
	 */
	private boolean mHasGetUserDetail = false;
	/**
	 * Per-section editing mode. The edit buttons toggle these flags, and the setXxxInfoEditing
	 * methods overwrite them.
	 */
	private boolean mIsEditingLearnInfo = false;
	private boolean mIsEditingWorkInfo = false;
	private boolean mIsEditingSkillInfo = false;
	private boolean mIsEditingInterestInfo = false;
	private boolean mIsEditingPlaceInfo = false;
	/**
	 * The row index waiting for delete confirmation, paired with mPrepareDeleteItemType. Only one
	 * pending delete is kept; the next dialog overwrites it.
	 */
	private int mPrepareDeleteItemIndex = 0;

	/**
	 * Request codes for the row detail screens; onActivityResult routes results by these values,
	 * so all ten codes must stay distinct.
	 */
	private final int REQUEST_CODE_LEARN_INFO = 1;
	private final int REQUEST_CODE_WORK_INFO = 2;
	private final int REQUEST_CODE_SKILL_INFO = 3;
	private final int REQUEST_CODE_INTEREST_INFO = 4;
	private final int REQUEST_CODE_PLACE_INFO = 5;

	/**
	 * Request codes for the single-value pickers.
	 */
	private final int REQUEST_CODE_SELECT_SEX = 6;
	private final int REQUEST_CODE_SELECT_RELATIONSHIP = 7;
	private final int REQUEST_CODE_SELECT_BLOODTYPE = 8;
	private final int REQUEST_CODE_SELECT_CITY = 9;
	private final int REQUEST_CODE_SELECT_HOMETOWN_CITY = 10;

	/**
	 * The add link is shown only while a section has fewer rows than its limit: with 99 learning
	 * rows it appears in editing mode, with 100 it does not.
	 */
	private final int LEARN_INFO_COUNT_LIMIT = 100;
	private final int WORK_INFO_COUNT_LIMIT = 100;
	private final int SKILL_INFO_COUNT_LIMIT = 100;
	private final int INTEREST_INFO_COUNT_LIMIT = 100;
	private final int PLACE_INFO_COUNT_LIMIT = 100;

	/**
	 * Null until the first successful fetch. Each fetch replaces it with a new object, which is
	 * also handed to DataUtil.
	 */
	private UserDetailInfo mUserDetailInfo;

	/**
	 * Obtained in initReceiver and needed again in onDestroy to unregister the same receiver.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Binds every view and attaches its listener before getUserDetailInfo starts. The fetch's
	 * success callback writes into these views, so they must be bound first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBtnEditBasicInfo = (Button) findViewById(R.id.btn_edit_basic_info);
		mBtnEditBasicInfo.setOnClickListener(mEditBasicInfoClickListener);

		mBtnEditContactInfo = (Button) findViewById(R.id.btn_edit_contact_info);
		mBtnEditContactInfo.setOnClickListener(mEditContactInfoClickListener);
		
		mBtnEditLearnInfo = (Button) findViewById(R.id.btn_edit_learn_info);
		mBtnEditLearnInfo.setOnClickListener(mEditLearnInfoClickListener);

		mBtnEditWorkInfo = (Button) findViewById(R.id.btn_edit_work_info);
		mBtnEditWorkInfo.setOnClickListener(mEditWorkInfoClickListener);

		mBtnEditSkillInfo = (Button) findViewById(R.id.btn_edit_skill_info);
		mBtnEditSkillInfo.setOnClickListener(mEditSkillInfoClickListener);

		mBtnEditInterestInfo = (Button) findViewById(R.id.btn_edit_interest_info);
		mBtnEditInterestInfo.setOnClickListener(mEditInterestInfoClickListener);

		mBtnEditPlaceInfo = (Button) findViewById(R.id.btn_edit_place_info);
		mBtnEditPlaceInfo.setOnClickListener(mEditPlaceInfoClickListener);

		// setText calls in the fetch also fire these watchers, which is why the fetch hides the
		// save buttons again afterwards.
		mEditName = (EditText) findViewById(R.id.edit_basic_info_name);
		mEditName.addTextChangedListener(basicInfoWatcher);
		mEditEName = (EditText) findViewById(R.id.edit_basic_info_ename);
		mEditEName.addTextChangedListener(basicInfoWatcher);
		mEditNickName = (EditText) findViewById(R.id.edit_basic_info_nick_name);
		mEditNickName.addTextChangedListener(basicInfoWatcher);

		mEditMobile = (EditText) findViewById(R.id.edit_contact_info_mobile);
		mEditMobile.addTextChangedListener(contactInfoWatcher);
		mEditMobileWork = (EditText) findViewById(R.id.edit_contact_info_mobile_work);
		mEditMobileWork.addTextChangedListener(contactInfoWatcher);
		mEditQQ = (EditText) findViewById(R.id.edit_contact_info_qq);
		mEditQQ.addTextChangedListener(contactInfoWatcher);
		mEditQQ2 = (EditText) findViewById(R.id.edit_contact_info_qq2);
		mEditQQ2.addTextChangedListener(contactInfoWatcher);
		mEditEmail = (EditText) findViewById(R.id.edit_contact_info_email);
		mEditEmail.addTextChangedListener(contactInfoWatcher);
		mEditEmailWork = (EditText) findViewById(R.id.edit_contact_info_email_work);
		mEditEmailWork.addTextChangedListener(contactInfoWatcher);
		mEditPhone = (EditText) findViewById(R.id.edit_contact_info_phone);
		mEditPhone.addTextChangedListener(contactInfoWatcher);
		mEditFax = (EditText) findViewById(R.id.edit_contact_info_fax);
		mEditFax.addTextChangedListener(contactInfoWatcher);
		mEditWeibo = (EditText) findViewById(R.id.edit_contact_info_weibo);
		mEditWeibo.addTextChangedListener(contactInfoWatcher);
		mEditWeixin = (EditText) findViewById(R.id.edit_contact_info_weixin);
		mEditWeixin.addTextChangedListener(contactInfoWatcher);
		mEditHomeAddress = (EditText) findViewById(R.id.edit_contact_info_home_address);
		mEditHomeAddress.addTextChangedListener(contactInfoWatcher);
		mEditWorkAddress = (EditText) findViewById(R.id.edit_contact_info_work_address);
		mEditWorkAddress.addTextChangedListener(contactInfoWatcher);

		// Lunar and star get no listener; only the birthday picker updates them.
		mTextSex = (TextView) findViewById(R.id.text_basic_info_sex);
		mTextSex.setOnClickListener(mSexClickListener);
		mTextBirthday = (TextView) findViewById(R.id.text_basic_info_birthday);
		mTextBirthday.setOnClickListener(mBirthdayClickListener);
		mTextLunar = (TextView) findViewById(R.id.text_basic_info_lunar);
		mTextStar = (TextView) findViewById(R.id.text_basic_info_star);
		mTextRelationship = (TextView) findViewById(R.id.text_basic_info_relationship);
		mTextRelationship.setOnClickListener(mRelationshipClickListener);
		mTextBloodType = (TextView) findViewById(R.id.text_basic_info_bloodtype);
		mTextBloodType.setOnClickListener(mBloodTypeClickListener);
		mTextCity = (TextView) findViewById(R.id.text_basic_info_city);
		mTextCity.setOnClickListener(mCityClickListener);
		mTextHometownCity = (TextView) findViewById(R.id.text_basic_info_hometown_city);
		mTextHometownCity.setOnClickListener(mHometownCityClickListener);
		// Row clicks open a detail screen for that index. Rows reach the delete flow through
		// handler, not through these listeners.
		mListLearnInfo = (ListView) findViewById(R.id.list_learn_info);
		mListLearnInfo.setOnItemClickListener(onLearnItemClickListener);
		mListWorkInfo = (ListView) findViewById(R.id.list_work_info);
		mListWorkInfo.setOnItemClickListener(onWorkItemClickListener);
		mListSkillInfo = (ListView) findViewById(R.id.list_skill_info);
		mListSkillInfo.setOnItemClickListener(onSkillItemClickListener);
		mListInterestInfo = (ListView) findViewById(R.id.list_interest_info);
		mListInterestInfo.setOnItemClickListener(onInterestItemClickListener);
		mListPlaceInfo = (ListView) findViewById(R.id.list_place_info);
		mListPlaceInfo.setOnItemClickListener(onPlaceItemClickListener);

		// Each add link opens the section's detail screen with index -1, meaning a new entry.
		mTextAddLearnInfo = (TextView) findViewById(R.id.text_learn_info_add);
		mTextAddLearnInfo.setOnClickListener(mAddLearnInfoClickListener);
		mTextAddWorkInfo = (TextView) findViewById(R.id.text_work_info_add);
		mTextAddWorkInfo.setOnClickListener(mAddWorkInfoClickListener);
		mTextAddSkillInfo = (TextView) findViewById(R.id.text_skill_info_add);
		mTextAddSkillInfo.setOnClickListener(mAddSkillInfoClickListener);
		mTextAddInterestInfo = (TextView) findViewById(R.id.text_interest_info_add);
		mTextAddInterestInfo.setOnClickListener(mAddInterestInfoClickListener);
		mTextAddPlaceInfo = (TextView) findViewById(R.id.text_place_info_add);
		mTextAddPlaceInfo.setOnClickListener(mAddPlaceInfoClickListener);

		// The fetch is asynchronous, so the views and flags stay empty until its success callback
		// runs.
		getUserDetailInfo();
		initReceiver();// 初始化广播
		
	}

	/**
	 * Unregisters the refresh receiver and nulls the field, so a second pass through this check
	 * does nothing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (changeUiReceiver != null) {
			broadcastManager.unregisterReceiver(changeUiReceiver);
			changeUiReceiver = null;
		}
	}

	/**
	 * LocalBroadcastManager delivers only broadcasts sent through it inside this app process. This
	 * receiver responds to the single custom action string added to the filter.
	 */
	private void initReceiver() {
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.change.ui");
		broadcastManager.registerReceiver(changeUiReceiver, intentFilter);
	}

	/**
	 * Reads nothing from the intent: any matching broadcast triggers a full refetch of the
	 * profile.
	 */
	private BroadcastReceiver changeUiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getUserDetailInfo();
		}
	};

	/**
	 * The right title button refetches the profile; the left one closes the screen.
	 */
	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();

		setRightButtonAction("刷新", onRefreshClickListener);
		setLeftAction(R.drawable.title_back_action, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyInfoActivity.this.finish();
			}
		});

	}

	@Override
	protected int getLayout() {
		return R.layout.activity_my_info;
	}

	/**
	 * The title is looked up through the localization table with the key "my_info".
	 */
	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("my_info");
	}

	/**
	 * The learning section leaves editing mode at once, against the adapter that exists now. All
	 * five sections get their editing mode reset when the fetch succeeds.
	 */
	private android.view.View.OnClickListener onRefreshClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getUserDetailInfo();
			setLearnInfoEditing(false);
		}
	};

	/**
	 * Saves the basic fields, then hides the button and the soft keyboard. The button is hidden
	 * even when SaveBasicInfo returned early because no detail was fetched yet or a save was
	 * already running.
	 */
	private View.OnClickListener mEditBasicInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SaveBasicInfo();
			mBtnEditBasicInfo.setVisibility(View.INVISIBLE);

			// The keyboard is hidden through the window token of the view that currently has
			// focus.
			InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(MyInfoActivity.this.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};

	/**
	 * Same sequence as the basic save, applied to the contact fields and their button.
	 */
	private View.OnClickListener mEditContactInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SaveContactInfo();
			mBtnEditContactInfo.setVisibility(View.INVISIBLE);

			InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(MyInfoActivity.this.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};

	/**
	 * POSTs fields=All to the user-detail URL, showing the localized "in_communication" message.
	 * All screen state is rebuilt inside onSuccess.
	 */
	private void getUserDetailInfo() {
		AjaxParams params = new AjaxParams();
		params.put("fields", "All");
		new BaseHttpExcutor(new BaseTask() {
			@Override
			public void onFailure(String strMsg, ProgressDialog dialog) {
				super.onFailure(strMsg, dialog);
			}

			@Override
			public void onSuccess(String result, ProgressDialog dialog)
					throws BaseException {
				super.onSuccess(result, dialog);

				try {
					// Replaces the model wholesale. The adapters built below wrap the new lists,
					// so any list objects from an earlier fetch are no longer displayed.
					mUserDetailInfo = JsonUtil.fromJson(result,
							UserDetailInfo.class);
					DataUtil.setUserDetailInfo(mUserDetailInfo);

					UserBasicInfo userBasicInfo = mUserDetailInfo
							.getUserBasicInfo();
					UserContactInfo userContactInfo = mUserDetailInfo
							.getUserContactInfo();
					List<UserWorkInfo> userWorkInfos = mUserDetailInfo
							.getUserWorkInfos();
					List<UserSkillInfo> userSkillInfos = mUserDetailInfo
							.getUserSkillInfos();
					List<UserInterestInfo> userInterestInfos = mUserDetailInfo
							.getUserInterestInfos();
					List<UserLearningInfo> userLearningInfos = mUserDetailInfo
							.getUserLearningInfos();
					List<UserPlaceInfo> userPlaceInfos = mUserDetailInfo
							.getUserPlaceInfos();

					// Moves the cursor to the end of the loaded name.
					mEditName.setText(userBasicInfo.getRealname());
					Selection.setSelection(mEditName.getText(),
							mEditName.getText().length());
					mEditEName.setText(userBasicInfo.getEnglishname());
					mEditNickName.setText(userBasicInfo.getNickname());

					// Sex is an int code: 0 shows the female string, 1 the male string, and any
					// other value, for example 2, shows blank.
					switch (userBasicInfo.getSex()) {
					case 0:
						mTextSex.setText(getString(R.string.female));
						break;
					case 1:
						mTextSex.setText(getString(R.string.male));
						break;
					default:
						mTextSex.setText("");
						break;
					}
					mTextRelationship.setText(getRelationshipText(userBasicInfo
							.getRelathionship()));
					mTextBirthday.setText(userBasicInfo.getBirthday());
					// The server's lunar value is lowercased and used as a localization key, so a
					// value "Xyz" looks up "xyz". A null value leaves the previous text in place.
					if (userBasicInfo.getLunar() != null) {
						mTextLunar
								.setText(localization.getLanguage(userBasicInfo
										.getLunar().toLowerCase()));
					}
					if (userBasicInfo.getStar() != null) {
						String star = userBasicInfo.getStar();
						// A star value of exactly "Goat" uses the key "goat_star" instead of
						// "goat"; every other value is only lowercased. The birthday picker
						// applies the same rule.
						if (star.equals("Goat"))
							star = "goat_star";
						mTextStar.setText(localization
								.getLanguage(star.toLowerCase()));
					}
					// Blood type is shown as the raw server string. City and hometown are int
					// codes turned into place names by TextUtil.getLocation.
					mTextBloodType.setText(userBasicInfo.getBloodType());
					mTextCity.setText(TextUtil.getLocation(userBasicInfo
							.getCityCode()));
					mTextHometownCity.setText(TextUtil
							.getLocation(userBasicInfo.getHometownCityCode()));

					mEditMobile.setText(userContactInfo.getMobile());
					mEditMobileWork.setText(userContactInfo.getMobileWork());
					mEditQQ.setText(userContactInfo.getQQ());
					mEditQQ2.setText(userContactInfo.getQQ2());
					mEditEmail.setText(userContactInfo.getEmail());
					mEditEmailWork.setText(userContactInfo.getEmailWork());
					mEditPhone.setText(userContactInfo.getTelephone());
					mEditFax.setText(userContactInfo.getFax());
					mEditWeixin.setText(userContactInfo.getWeixin());
					mEditWeibo.setText(userContactInfo.getWeibo());
					mEditHomeAddress.setText(userContactInfo.getHomeAddress());
					mEditWorkAddress.setText(userContactInfo.getWorkAddress());

					// setListViewHeightBasedOnChildren reads the list's adapter, so it must run
					// after setAdapter. Each of the five sections follows this order.
					mLearnInfoAdapter = new LearnInfoAdapter(
							MyInfoActivity.this, handler, userLearningInfos);
					mListLearnInfo.setAdapter(mLearnInfoAdapter);
					setListViewHeightBasedOnChildren(mListLearnInfo);

					mWorkInfoAdapter = new WorkInfoAdapter(MyInfoActivity.this,
							handler, userWorkInfos);
					mListWorkInfo.setAdapter(mWorkInfoAdapter);
					setListViewHeightBasedOnChildren(mListWorkInfo);

					mSkillInfoAdapter = new SkillInfoAdapter(
							MyInfoActivity.this, handler, userSkillInfos);
					mListSkillInfo.setAdapter(mSkillInfoAdapter);
					setListViewHeightBasedOnChildren(mListSkillInfo);

					mInterestInfoAdapter = new InterestInfoAdapter(
							MyInfoActivity.this, handler, userInterestInfos);
					mListInterestInfo.setAdapter(mInterestInfoAdapter);
					setListViewHeightBasedOnChildren(mListInterestInfo);

					mPlaceInfoAdapter = new PlaceInfoAdapter(
							MyInfoActivity.this, handler, userPlaceInfos);
					mListPlaceInfo.setAdapter(mPlaceInfoAdapter);
					setListViewHeightBasedOnChildren(mListPlaceInfo);

					// Set only after every view is filled. If any earlier step throws, the flag
					// keeps its old value, but mUserDetailInfo and DataUtil already hold the new
					// object.
					mHasGetUserDetail = true;
					// The setText calls above fired the watchers and revealed both save buttons;
					// hiding them here makes freshly loaded data appear unsaved-free.
					mBtnEditBasicInfo.setVisibility(View.INVISIBLE);
					mBtnEditContactInfo.setVisibility(View.INVISIBLE);
					// An empty section starts in editing mode so its add link is showing; a
					// non-empty one starts in view mode. For example, 0 skill rows and 3 work rows
					// put skills in editing mode and work in view mode.
					if (userLearningInfos.size() == 0) {
						setLearnInfoEditing(true);
					} else {
						setLearnInfoEditing(false);
					}
					if (userWorkInfos.size() == 0) {
						setWorkInfoEditing(true);
					} else {
						setWorkInfoEditing(false);
					}
					if (userSkillInfos.size() == 0) {
						setSkillInfoEditing(true);
					} else {
						setSkillInfoEditing(false);
					}
					if (userInterestInfos.size() == 0) {
						setInterestInfoEditing(true);
					} else {
						setInterestInfoEditing(false);
					}
					if (userPlaceInfos.size() == 0) {
						setPlaceInfoEditing(true);
					} else {
						setPlaceInfoEditing(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaseException(e);
				}
			}
		}, localization.getLanguage("in_communication"), null, true)
				.exutorForPost(context,
						UrlConfig.getUrlPath(UrlConfig.USER_DETAIL), params);
	}

	/**
	 * Maps the four relationship codes "Married", "InRelationship", "Single" and "Secrecy" to
	 * their string resources. Null, empty or any other value gives "", so the view shows blank.
	 */
	protected String getRelationshipText(String value) {
		String rtn = "";
		if (!TextUtils.isEmpty(value)) {
			if (value.equals("Married")) {
				rtn = getString(R.string.married);
			} else if (value.equals("InRelationship")) {
				rtn = getString(R.string.inrelationship);
			} else if (value.equals("Single")) {
				rtn = getString(R.string.single);
			} else if (value.equals("Secrecy")) {
				rtn = getString(R.string.secrecy);
			}
		}
		return rtn;
	}

	/**
	 * Returns without saving if nothing was fetched or a basic update is still RUNNING. The three
	 * names and the birthday text are copied into the model here. Sex, relationship, blood type,
	 * cities, lunar and star were already written into the model by the picker handlers.
	 */
	private void SaveBasicInfo() {
		if (!mHasGetUserDetail)
			return;
		if (mUpdateBasicInfoTask != null
				&& mUpdateBasicInfoTask.getStatus() == AsyncTask.Status.RUNNING)
			return;

		mUserDetailInfo.getUserBasicInfo().setRealname(
				mEditName.getText().toString());
		mUserDetailInfo.getUserBasicInfo().setEnglishname(
				mEditEName.getText().toString());
		mUserDetailInfo.getUserBasicInfo().setNickname(
				mEditNickName.getText().toString());
		mUserDetailInfo.getUserBasicInfo().setBirthday(
				mTextBirthday.getText().toString());

		// The task receives the model's UserBasicInfo object itself. On a confirmed save, the
		// override also calls DataUtil.clear().
		mUpdateBasicInfoTask = new UpdateBasicInfoTask(this,
				mUserDetailInfo.getUserBasicInfo(), localization.getLanguage("save_to_server")) {
			protected void onExecuteOk() {
				super.onExecuteOk();
				DataUtil.clear();
			};
		};
		// finally runs on both paths, so taskManager receives the task even when execute throws
		// and the catch returns.
		try {
			mUpdateBasicInfoTask.execute();
		} catch (Exception e1) {
			return;
		} finally {
			taskManager.addTask(mUpdateBasicInfoTask);
		}
	}

	/**
	 * Same guards and flow as SaveBasicInfo. It copies all twelve contact fields; the work email
	 * goes through setMailWork.
	 */
	private void SaveContactInfo() {
		if (!mHasGetUserDetail)
			return;
		if (mUpdateContactInfoTask != null
				&& mUpdateContactInfoTask.getStatus() == AsyncTask.Status.RUNNING)
			return;

		mUserDetailInfo.getUserContactInfo().setMobile(
				mEditMobile.getText().toString());
		mUserDetailInfo.getUserContactInfo().setMobileWork(
				mEditMobileWork.getText().toString());
		mUserDetailInfo.getUserContactInfo().setQQ(
				mEditQQ.getText().toString());
		mUserDetailInfo.getUserContactInfo().setQQ2(
				mEditQQ2.getText().toString());
		mUserDetailInfo.getUserContactInfo().setEmail(
				mEditEmail.getText().toString());
		mUserDetailInfo.getUserContactInfo().setMailWork(
				mEditEmailWork.getText().toString());
		mUserDetailInfo.getUserContactInfo().setTelephone(
				mEditPhone.getText().toString());
		mUserDetailInfo.getUserContactInfo()
				.setFax(mEditFax.getText().toString());
		mUserDetailInfo.getUserContactInfo().setWeibo(
				mEditWeibo.getText().toString());
		mUserDetailInfo.getUserContactInfo().setWeixin(
				mEditWeixin.getText().toString());
		mUserDetailInfo.getUserContactInfo().setHomeAddress(
				mEditHomeAddress.getText().toString());
		mUserDetailInfo.getUserContactInfo().setWorkAddress(
				mEditWorkAddress.getText().toString());

		mUpdateContactInfoTask = new UpdateContactInfoTask(this,
				mUserDetailInfo.getUserContactInfo(),  localization.getLanguage("save_to_server")) {
			protected void onExecuteOk() {
				super.onExecuteOk();
				DataUtil.clear();
			};
		};
		try {
			mUpdateContactInfoTask.execute();
		} catch (Exception e1) {
			return;
		} finally {
			taskManager.addTask(mUpdateContactInfoTask);
		}
	}

	/**
	 * Only onTextChanged acts. Any change, whether typed or set by code, reveals the basic save
	 * button.
	 */
	private TextWatcher basicInfoWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mBtnEditBasicInfo.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Same as basicInfoWatcher, but it reveals the contact save button.
	 */
	private TextWatcher contactInfoWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mBtnEditContactInfo.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Sends the currently shown text as "value" to the picker. The result comes back through
	 * onActivityResult to handleSelectSex, which ignores it if no detail was fetched. The
	 * relationship and blood-type pickers follow the same path.
	 */
	private View.OnClickListener mSexClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyInfoActivity.this,
					SelectSexActivity.class);
			intent.putExtra("value", mTextSex.getText());

			startActivityForResult(intent, REQUEST_CODE_SELECT_SEX);
		}
	};

	private View.OnClickListener mRelationshipClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyInfoActivity.this,
					SelectRelationshipActivity.class);
			intent.putExtra("value", mTextRelationship.getText());

			startActivityForResult(intent, REQUEST_CODE_SELECT_RELATIONSHIP);
		}
	};

	private View.OnClickListener mBloodTypeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyInfoActivity.this,
					SelectBloodTypeActivity.class);
			intent.putExtra("value", mTextBloodType.getText());

			startActivityForResult(intent, REQUEST_CODE_SELECT_BLOODTYPE);
		}
	};

	/**
	 * Needs the fetched model, because the current city code is read from it and passed as
	 * "city_code". Before the first fetch the click does nothing.
	 */
	private View.OnClickListener mCityClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mHasGetUserDetail == false)
				return;
			Intent intent = new Intent(MyInfoActivity.this,
					SelectCityActivity.class);
			intent.putExtra("city_code", mUserDetailInfo.getUserBasicInfo()
					.getCityCode());

			startActivityForResult(intent, REQUEST_CODE_SELECT_CITY);
		}
	};

	/**
	 * Same as the city picker, but it passes and later updates the hometown code.
	 */
	private View.OnClickListener mHometownCityClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mHasGetUserDetail == false)
				return;
			Intent intent = new Intent(MyInfoActivity.this,
					SelectCityActivity.class);
			intent.putExtra("city_code", mUserDetailInfo.getUserBasicInfo()
					.getHometownCityCode());

			startActivityForResult(intent, REQUEST_CODE_SELECT_HOMETOWN_CITY);
		}
	};

	/**
	 * Chosen by handler from the message code. It selects the dialog text and, after confirmation,
	 * which delete method runs.
	 */
	enum CONFIRM_TYPE {
		CONFIRM_DELETE_LEARN_INFO, CONFIRM_DELETE_WORK_INFO, CONFIRM_DELETE_SKILL_INFO, CONFIRM_DELETE_INTEREST_INFO, CONFIRM_DELETE_PLACE_INFO
	}

	CONFIRM_TYPE mPrepareDeleteItemType;
	/**
	 * Messages whose what is 1 to 5 select the learning, work, skill, interest or place section,
	 * and arg1 carries the row index. For example, what=2 with arg1=0 asks to delete the first
	 * work row. Any other what is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showDelConfirmDialog(CONFIRM_TYPE.CONFIRM_DELETE_LEARN_INFO,
						msg.arg1);
				break;

			case 2:
				showDelConfirmDialog(CONFIRM_TYPE.CONFIRM_DELETE_WORK_INFO,
						msg.arg1);
				break;

			case 3:
				showDelConfirmDialog(CONFIRM_TYPE.CONFIRM_DELETE_SKILL_INFO,
						msg.arg1);
				break;

			case 4:
				showDelConfirmDialog(CONFIRM_TYPE.CONFIRM_DELETE_INTEREST_INFO,
						msg.arg1);
				break;

			case 5:
				showDelConfirmDialog(CONFIRM_TYPE.CONFIRM_DELETE_PLACE_INFO,
						msg.arg1);
				break;

			}
		}
	};

	/**
	 * The dialog's single listener has no other way to know the target, so the type and index are
	 * stored in fields before showing. setCancelable(false) stops back or outside taps from
	 * dismissing it, so the user must press yes or no.
	 */
	private void showDelConfirmDialog(CONFIRM_TYPE type, int deleteItemIndex) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm_delete_record);
		switch (type) {
		case CONFIRM_DELETE_LEARN_INFO:
			builder.setMessage(R.string.confirm_delete_learn_info);
			break;

		case CONFIRM_DELETE_WORK_INFO:
			builder.setMessage(R.string.confirm_delete_work_info);
			break;

		case CONFIRM_DELETE_SKILL_INFO:
			builder.setMessage(R.string.confirm_delete_skill_info);
			break;

		case CONFIRM_DELETE_INTEREST_INFO:
			builder.setMessage(R.string.confirm_delete_interest_info);
			break;

		case CONFIRM_DELETE_PLACE_INFO:
			builder.setMessage(R.string.confirm_delete_place_info);
			break;
		}
		mPrepareDeleteItemIndex = deleteItemIndex;
		mPrepareDeleteItemType = type;
		builder.setCancelable(false).setPositiveButton(R.string.yes,
				mDeleteConfirmClickListener).setNegativeButton(R.string.no,
				mDeleteConfirmClickListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The index and type are read when yes is pressed, so they are the values stored by the latest
	 * showDelConfirmDialog. No cancels the dialog and changes nothing.
	 */
	private DialogInterface.OnClickListener mDeleteConfirmClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				switch (mPrepareDeleteItemType) {
				case CONFIRM_DELETE_LEARN_INFO:
					deleteLearnInfo(mPrepareDeleteItemIndex);
					break;
				case CONFIRM_DELETE_WORK_INFO:
					deleteWorkInfo(mPrepareDeleteItemIndex);
					break;
				case CONFIRM_DELETE_SKILL_INFO:
					deleteSkillInfo(mPrepareDeleteItemIndex);
					break;
				case CONFIRM_DELETE_INTEREST_INFO:
					deleteInterestInfo(mPrepareDeleteItemIndex);
					break;
				case CONFIRM_DELETE_PLACE_INFO:
					deletePlaceInfo(mPrepareDeleteItemIndex);
					break;
				}
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
			}
		}
	};

	/**
	 * Does nothing when the list has no adapter. An adapter with no rows gives height 0, since
	 * max(0, count-1) adds no dividers.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// Passing 0 for both specs is MeasureSpec.UNSPECIFIED with size 0, so each row reports
			// its natural height.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// One divider sits between each pair of rows. For example, 3 rows of 40px with 2px
		// dividers give 120 + 2*2 = 124px.
		params.height = totalHeight
				+ (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	private AdapterView.OnItemClickListener onLearnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			// The detail screen edits the entry at this index of DataUtil's detail, which a save
			// or delete here may have cleared.
			DataUtil.setUserDetailInfo(mUserDetailInfo);
			// The click position indexes the model list directly. This works because the adapter
			// was built over that same list.
			UserLearningInfo info = mUserDetailInfo.getUserLearningInfos().get(
					position);
			
			Intent intent = new Intent(MyInfoActivity.this,
					LearnDetailActivity.class);
			intent.putExtra("school_name", info.getSchoolName());
			intent.putExtra("school_in_year", info.getSchoolInYear());
			intent.putExtra("school_type", info.getSchoolType());
			intent.putExtra("department", info.getDepartment());
			intent.putExtra("remarks", info.getRemarks());
			// The detail screen returns this index in its result. Values from 0 up to the list
			// size are treated as an edit of an existing row.
			intent.putExtra("index", position);

			startActivityForResult(intent, REQUEST_CODE_LEARN_INFO);
		}
	};

	/**
	 * Flips the learning section between view and editing mode. Before the first fetch,
	 * setLearnInfoEditing returns at once, though the flag has already flipped.
	 */
	private View.OnClickListener mEditLearnInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			mIsEditingLearnInfo = !mIsEditingLearnInfo;
			setLearnInfoEditing(mIsEditingLearnInfo);
		}
	};

	private View.OnClickListener mAddLearnInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(MyInfoActivity.this,
					LearnDetailActivity.class);
			// -1 marks a new entry. When the screen returns -1,
			// handleLearnInfoDetailActivityResult refetches the whole profile instead of
			// rebuilding from local data.
			intent.putExtra("index", -1);

			startActivityForResult(intent, REQUEST_CODE_LEARN_INFO);
		}
	};
	
	private View.OnClickListener mEditWorkInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles work editing mode, as with the learning button.
			mIsEditingWorkInfo = !mIsEditingWorkInfo;
			setWorkInfoEditing(mIsEditingWorkInfo);
		}
	};

	private AdapterView.OnItemClickListener onWorkItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			// Same flow as the learning row click. Work rows also pass start and end dates,
			// industry, position, the current-job flag and department.
			DataUtil.setUserDetailInfo(mUserDetailInfo);
			UserWorkInfo info = mUserDetailInfo.getUserWorkInfos().get(position);
			Intent intent = new Intent(MyInfoActivity.this,
					WorkDetailActivity.class);
			intent.putExtra("company_name", info.getCompanyName());
			intent.putExtra("start_year", info.getStartDate());
			intent.putExtra("end_year", info.getEndDate());
			intent.putExtra("industry", info.getIndustryName());
			intent.putExtra("position", info.getPositionName());
			intent.putExtra("remarks", info.getRemarks());
			intent.putExtra("current", info.getCurrented());
			intent.putExtra("department", info.getDepartment());
			intent.putExtra("index", position);

			startActivityForResult(intent, REQUEST_CODE_WORK_INFO);		}
	};

	private View.OnClickListener mAddWorkInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(MyInfoActivity.this,
					WorkDetailActivity.class);
			// -1 marks a new work entry, which triggers a full refetch when the screen returns.
			intent.putExtra("index", -1);

			startActivityForResult(intent, REQUEST_CODE_WORK_INFO);
		}
	};

	private View.OnClickListener mEditSkillInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles skill editing mode.
			mIsEditingSkillInfo = !mIsEditingSkillInfo;
			setSkillInfoEditing(mIsEditingSkillInfo);
		}
	};

	private View.OnClickListener mAddSkillInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(MyInfoActivity.this,
					SkillDetailActivity.class);
			// -1 marks a new skill entry.
			intent.putExtra("index", -1);

			startActivityForResult(intent, REQUEST_CODE_SKILL_INFO);

		}
	};

	private AdapterView.OnItemClickListener onSkillItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			// Skill rows pass only name and remarks, with the row index.
			DataUtil.setUserDetailInfo(mUserDetailInfo);
			UserSkillInfo info = mUserDetailInfo.getUserSkillInfos().get(
					position);

			Intent intent = new Intent(MyInfoActivity.this,
					SkillDetailActivity.class);
			intent.putExtra("name", info.getName());
			intent.putExtra("remarks", info.getRemarks());
			intent.putExtra("index", position);

			startActivityForResult(intent, REQUEST_CODE_SKILL_INFO);
		}
	};
	
	private View.OnClickListener mEditInterestInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles interest editing mode.
			mIsEditingInterestInfo = !mIsEditingInterestInfo;
			setInterestInfoEditing(mIsEditingInterestInfo);
		}
	};

	private AdapterView.OnItemClickListener onInterestItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			// Interest rows pass name, remarks and index, and share DataUtil the same way as the
			// other sections.
			DataUtil.setUserDetailInfo(mUserDetailInfo);
			UserInterestInfo info = mUserDetailInfo.getUserInterestInfos().get(
					position);
			Intent intent = new Intent(MyInfoActivity.this,
					InterestDetailActivity.class);
			intent.putExtra("name", info.getName());
			intent.putExtra("remarks", info.getRemarks());
			intent.putExtra("index", position);

			startActivityForResult(intent, REQUEST_CODE_INTEREST_INFO);
		}
	};

	private View.OnClickListener mAddInterestInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(MyInfoActivity.this,
					InterestDetailActivity.class);
			// -1 marks a new interest entry.
			intent.putExtra("index", -1);

			startActivityForResult(intent, REQUEST_CODE_INTEREST_INFO);
		}
	};

	private View.OnClickListener mEditPlaceInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles place editing mode.
			mIsEditingPlaceInfo = !mIsEditingPlaceInfo;
			setPlaceInfoEditing(mIsEditingPlaceInfo);
		}
	};

	private AdapterView.OnItemClickListener onPlaceItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			// Place rows pass name, remarks and index, like the skill and interest rows.
			DataUtil.setUserDetailInfo(mUserDetailInfo);
			UserPlaceInfo info = mUserDetailInfo.getUserPlaceInfos().get(
					position);
			Intent intent = new Intent(MyInfoActivity.this,
					PlaceDetailActivity.class);
			intent.putExtra("name", info.getName());
			intent.putExtra("remarks", info.getRemarks());
			intent.putExtra("index", position);

			startActivityForResult(intent, REQUEST_CODE_PLACE_INFO);
		}
	};

	private View.OnClickListener mAddPlaceInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(MyInfoActivity.this,
					PlaceDetailActivity.class);
			// -1 marks a new place entry.
			intent.putExtra("index", -1);

			startActivityForResult(intent, REQUEST_CODE_PLACE_INFO);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled detail or picker screen changes nothing. The
		// extras bundle is then routed by request code.
		switch (resultCode) {
		case RESULT_OK:
			Bundle b = data.getExtras();
			switch (requestCode) {
			case REQUEST_CODE_LEARN_INFO:
				handleLearnInfoDetailActivityResult(b);
				break;
			case REQUEST_CODE_WORK_INFO:
				handWorkInfoDetailActivityResult(b);
				break;
			case REQUEST_CODE_SKILL_INFO:
				handSkillInfoDetailActivityResult(b);
				break;
			case REQUEST_CODE_INTEREST_INFO:
				handInterestInfoDetailActivityResult(b);
				break;
			case REQUEST_CODE_PLACE_INFO:
				handPlaceInfoDetailActivityResult(b);
				break;
			case REQUEST_CODE_SELECT_SEX:
				handleSelectSex(b);
				break;
			case REQUEST_CODE_SELECT_RELATIONSHIP:
				handleSelectRelationship(b);
				break;
			case REQUEST_CODE_SELECT_BLOODTYPE:
				handleSelectBloodType(b);
				break;
			case REQUEST_CODE_SELECT_CITY:
				handleSelectCity(b);
				break;
			case REQUEST_CODE_SELECT_HOMETOWN_CITY:
				handleSelectHometownCity(b);
				break;
			}
			break;
		}
	}

	/**
	 * An index inside the current list means an existing row was edited: the adapter is rebuilt
	 * over the same list with no server call and no height recompute. -1 means an entry was added:
	 * DataUtil is cleared, the profile is refetched and editing ends. Any other index, for example
	 * 5 with 5 rows, does nothing.
	 */
	protected void handleLearnInfoDetailActivityResult(Bundle b) {
		int index = b.getInt("index");
		if (index >= 0 && index < mUserDetailInfo.getUserLearningInfos().size()) {
			mLearnInfoAdapter = new LearnInfoAdapter(this, handler, mUserDetailInfo.getUserLearningInfos());
			mListLearnInfo.setAdapter(mLearnInfoAdapter);
		} else if (-1 == index) {
			DataUtil.clear();
			getUserDetailInfo();
			// Runs right away against the current adapter, before the refetch returns. The refetch
			// then resets editing again based on the new row count.
			setLearnInfoEditing(false);
		}
	}
	
	/**
	 * Same rules as the learning result, applied to work rows.
	 */
	protected void handWorkInfoDetailActivityResult(Bundle b) {
		int index = b.getInt("index");
		if (index >= 0 && index < mUserDetailInfo.getUserWorkInfos().size()) {
			mWorkInfoAdapter = new WorkInfoAdapter(this, handler, mUserDetailInfo.getUserWorkInfos());
			mListWorkInfo.setAdapter(mWorkInfoAdapter);
		} else if (-1 == index){
			DataUtil.clear();
			getUserDetailInfo();
			setWorkInfoEditing(false);
		}
	}

	/**
	 * Same rules, applied to skill rows.
	 */
	protected void handSkillInfoDetailActivityResult(Bundle b) {
		int index = b.getInt("index");
		if (index >= 0 && index < mUserDetailInfo.getUserSkillInfos().size()) {
			mSkillInfoAdapter = new SkillInfoAdapter(this, handler, mUserDetailInfo.getUserSkillInfos());
			mListSkillInfo.setAdapter(mSkillInfoAdapter);
		} else if (-1 == index){
			DataUtil.clear();
			getUserDetailInfo();
			setSkillInfoEditing(false);
		}
	}

	/**
	 * Same rules, applied to interest rows.
	 */
	protected void handInterestInfoDetailActivityResult(Bundle b) {
		int index = b.getInt("index");
		if (index >= 0
				&& index < mUserDetailInfo.getUserInterestInfos().size()) {
			mInterestInfoAdapter = new InterestInfoAdapter(this, handler, mUserDetailInfo.getUserInterestInfos());
			mListInterestInfo.setAdapter(mInterestInfoAdapter);
		} else if (-1 == index) {
			DataUtil.clear();
			getUserDetailInfo();
			setInterestInfoEditing(false);
		}
	}

	/**
	 * Same rules, applied to place rows.
	 */
	protected void handPlaceInfoDetailActivityResult(Bundle b) {
		int index = b.getInt("index");
		if (index >= 0 && index < mUserDetailInfo.getUserPlaceInfos().size()) {
			mPlaceInfoAdapter = new PlaceInfoAdapter(this, handler, mUserDetailInfo.getUserPlaceInfos());
			mListPlaceInfo.setAdapter(mPlaceInfoAdapter);
		} else if (-1 == index) {
			DataUtil.clear();
			getUserDetailInfo();
			setPlaceInfoEditing(false);
		}
	}

	/**
	 * The label is taken from "value" and the int code from "id". Only the in-memory model
	 * changes; the server is updated when the user presses the revealed save button.
	 */
	protected void handleSelectSex(Bundle b) {
		if (mHasGetUserDetail == false)
			return;
		UserBasicInfo basicInfo = mUserDetailInfo.getUserBasicInfo();
		mTextSex.setText(b.getString("value"));
		basicInfo.setSex(b.getInt("id"));

		mBtnEditBasicInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * Stores the picker's "id" string as the relationship and shows its "value" label.
	 */
	protected void handleSelectRelationship(Bundle b) {
		if (mHasGetUserDetail == false)
			return;
		UserBasicInfo basicInfo = mUserDetailInfo.getUserBasicInfo();
		mTextRelationship.setText(b.getString("value"));
		basicInfo.setRelationship(b.getString("id"));

		mBtnEditBasicInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * The same "value" string is both shown and stored in the model.
	 */
	protected void handleSelectBloodType(Bundle b) {
		if (mHasGetUserDetail == false)
			return;
		UserBasicInfo basicInfo = mUserDetailInfo.getUserBasicInfo();
		mTextBloodType.setText(b.getString("value"));
		basicInfo.setBloodType(b.getString("value"));

		mBtnEditBasicInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * The model stores the int code; the label is rebuilt from it with TextUtil.getLocation, the
	 * same way the fetch builds it.
	 */
	protected void handleSelectCity(Bundle b) {
		if (mHasGetUserDetail == false)
			return;
		UserBasicInfo basicInfo = mUserDetailInfo.getUserBasicInfo();
		int cityCode = b.getInt("city_code");
		mTextCity.setText(TextUtil.getLocation(cityCode));
		basicInfo.setCityCode(cityCode);

		mBtnEditBasicInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * Same as handleSelectCity, but for the hometown field.
	 */
	protected void handleSelectHometownCity(Bundle b) {
		if (mHasGetUserDetail == false)
			return;
		UserBasicInfo basicInfo = mUserDetailInfo.getUserBasicInfo();
		int cityCode = b.getInt("city_code");
		mTextHometownCity.setText(TextUtil.getLocation(cityCode));
		basicInfo.setHometownCityCode(cityCode);

		mBtnEditBasicInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts the picker at the shown birthday parsed as yyyy-MM-dd, or at today if the text is
	 * empty or unparseable. For example, "1990-05-17" opens at year 1990, month index 4, day 17,
	 * because Calendar months count from 0.
	 */
	private View.OnClickListener mBirthdayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date birthday = null;
			try {
				birthday = sdf.parse(mTextBirthday.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			Calendar calendar = Calendar.getInstance();
			if (birthday != null)
				calendar.setTime(birthday);

			DatePickerDialog dialog = new DatePickerDialog(MyInfoActivity.this,
					0, mBirthdayDateSetListener, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
		}
	};

	/**
	 * monthOfYear is 0-based, matching Calendar.set. So 1990, 4, 17 becomes "1990-05-17". Before
	 * the first fetch the picked date is dropped. The birthday text reaches the model only when
	 * SaveBasicInfo copies it, while lunar and star are written into the model here.
	 */
	DatePickerDialog.OnDateSetListener mBirthdayDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (mHasGetUserDetail == false)
				return;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

			Calendar calendar = Calendar.getInstance();
			calendar.set(year, monthOfYear, dayOfMonth);

			mTextBirthday.setText(format.format(calendar.getTime()));
			// The lunar label depends only on the year; it is looked up as the lowercased
			// LunarUtil name.
			mTextLunar.setText(localization.getLanguage(LunarUtil
					.AnimalsYear(year).toLowerCase()));

			String star = DateUtil.date2Constellation(calendar);
			if (star.equals("Goat")) {
				mTextStar.setText(localization.getLanguage("goat_star"));
			} else {
				mTextStar.setText(localization.getLanguage(star.toLowerCase()));
			}

			UserBasicInfo basicInfo = mUserDetailInfo.getUserBasicInfo();
			// The raw names, not the localized labels, go into the model, matching what the fetch
			// reads back.
			basicInfo.setLunar(LunarUtil.AnimalsYear(year));
			basicInfo.setStar(star);

			mBtnEditBasicInfo.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Asks the server to delete a learn row by id. The row is removed locally and the list view
	 * rebuilt after the server confirms.
	 */
	protected void deleteLearnInfo(final int index) {
		// A second confirmed delete is silently dropped while the previous learning delete is
		// still RUNNING.
		if (mDeleteLearningInfoTask != null
				&& mDeleteLearningInfoTask.getStatus() == AsyncTask.Status.RUNNING)
			return;

		// The row stays in the local list, which the adapter shares, until the server confirms
		// the delete in onExecuteOk.
		final UserLearningInfo info = mUserDetailInfo.getUserLearningInfos().get(index);
		// The server is told which row to delete by its id, not by its list position.
		int id = info.getId();
		mDeleteLearningInfoTask = new DeleteLearningInfoTask(this, id, localization.getLanguage("save_to_server")) {
			protected void onExecuteOk() {
				super.onExecuteOk();
				DataUtil.clear();
				// Removes by object rather than by index, then rebuilds the adapter, leaves
				// editing mode and resizes the list.
				mUserDetailInfo.getUserLearningInfos().remove(info);
				mLearnInfoAdapter = new LearnInfoAdapter(MyInfoActivity.this, handler, mUserDetailInfo.getUserLearningInfos());
				mListLearnInfo.setAdapter(mLearnInfoAdapter);
				setLearnInfoEditing(false);
				setListViewHeightBasedOnChildren(mListLearnInfo);
			};
		};
		try {
			mDeleteLearningInfoTask.execute();
		} catch (Exception e1) {
			return;
		} finally {
			// Registered with taskManager even when execute throws.
			taskManager.addTask(mDeleteLearningInfoTask);
		}
	}

	/**
	 * The add link is shown on entering editing only while the row count is below
	 * LEARN_INFO_COUNT_LIMIT. Leaving editing hides it with GONE, so it takes no layout space. The
	 * adapter receives the mode and is told to redraw its rows.
	 */
	protected void setLearnInfoEditing(boolean editing) {
		if (mHasGetUserDetail == false)
			return;

		int size = mUserDetailInfo.getUserLearningInfos().size();
		mIsEditingLearnInfo = editing;
		if (mIsEditingLearnInfo) {
			if (size < LEARN_INFO_COUNT_LIMIT) {
				mTextAddLearnInfo.setVisibility(View.VISIBLE);
			}
		} else {
			if (mTextAddLearnInfo.getVisibility() == View.VISIBLE) {
				mTextAddLearnInfo.setVisibility(View.GONE);
			}
		}

		mLearnInfoAdapter.setIsEditing(mIsEditingLearnInfo);
		mLearnInfoAdapter.notifyDataSetChanged();
	}

	/**
	 * Same rules as setLearnInfoEditing, for work rows and WORK_INFO_COUNT_LIMIT.
	 */
	protected void setWorkInfoEditing(boolean editing) {
		if (mHasGetUserDetail == false)
			return;

		int size = mUserDetailInfo.getUserWorkInfos().size();
		mIsEditingWorkInfo = editing;
		if (mIsEditingWorkInfo) {
			if (size < WORK_INFO_COUNT_LIMIT) {
				mTextAddWorkInfo.setVisibility(View.VISIBLE);
			}
		} else {
			if (mTextAddWorkInfo.getVisibility() == View.VISIBLE) {
				mTextAddWorkInfo.setVisibility(View.GONE);
			}
		}

		mWorkInfoAdapter.setIsEditing(mIsEditingWorkInfo);
		mWorkInfoAdapter.notifyDataSetChanged();
	}

	/**
	 * Unlike the learning delete, this also returns before the first fetch. Otherwise it follows
	 * the same steps: delete by server id, then after confirmation remove the row object, rebuild,
	 * leave editing and resize.
	 */
	protected void deleteWorkInfo(final int index) {
		if (mHasGetUserDetail == false)
			return;
		if (mDeleteWorkInfoTask != null
				&& mDeleteWorkInfoTask.getStatus() == AsyncTask.Status.RUNNING)
			return;

		final UserWorkInfo info = mUserDetailInfo.getUserWorkInfos().get(index);
		int id = info.getId();
		mDeleteWorkInfoTask = new DeleteWorkInfoTask(this, id, localization.getLanguage("save_to_server")) {
			protected void onExecuteOk() {
				super.onExecuteOk();
				DataUtil.clear();
				mUserDetailInfo.getUserWorkInfos().remove(info);
				mWorkInfoAdapter = new WorkInfoAdapter(MyInfoActivity.this, handler, mUserDetailInfo.getUserWorkInfos());
				mListWorkInfo.setAdapter(mWorkInfoAdapter);
				setWorkInfoEditing(false);
				setListViewHeightBasedOnChildren(mListWorkInfo);
			};
		};
		try {
			mDeleteWorkInfoTask.execute();
		} catch (Exception e1) {
			return;
		} finally {
			taskManager.addTask(mDeleteWorkInfoTask);
		}
	}
	
	/**
	 * Same rules as setLearnInfoEditing, for skill rows.
	 */
	protected void setSkillInfoEditing(boolean editing) {
		if (mHasGetUserDetail == false)
			return;

		int size = mUserDetailInfo.getUserSkillInfos().size();
		mIsEditingSkillInfo = editing;
		if (mIsEditingSkillInfo) {
			if (size < SKILL_INFO_COUNT_LIMIT) {
				mTextAddSkillInfo.setVisibility(View.VISIBLE);
			}
		} else {
			if (mTextAddSkillInfo.getVisibility() == View.VISIBLE) {
				mTextAddSkillInfo.setVisibility(View.GONE);
			}
		}

		mSkillInfoAdapter.setIsEditing(mIsEditingSkillInfo);
		mSkillInfoAdapter.notifyDataSetChanged();
	}

	/**
	 * Same flow as deleteWorkInfo, for skill rows.
	 */
	protected void deleteSkillInfo(final int index) {
		if (mHasGetUserDetail == false)
			return;
		if (mDeleteSkillInfoTask != null
				&& mDeleteSkillInfoTask.getStatus() == AsyncTask.Status.RUNNING)
			return;

		final UserSkillInfo info = mUserDetailInfo.getUserSkillInfos().get(index);
		int id = info.getId();
		mDeleteSkillInfoTask = new DeleteSkillInfoTask(this, id, localization.getLanguage("save_to_server")) {
			protected void onExecuteOk() {
				super.onExecuteOk();
				DataUtil.clear();
				mUserDetailInfo.getUserSkillInfos().remove(info);
				mSkillInfoAdapter = new SkillInfoAdapter(MyInfoActivity.this, handler, mUserDetailInfo.getUserSkillInfos());
				mListSkillInfo.setAdapter(mSkillInfoAdapter);
				setSkillInfoEditing(false);
				setListViewHeightBasedOnChildren(mListSkillInfo);
			};
		};
		try {
			mDeleteSkillInfoTask.execute();
		} catch (Exception e1) {
			return;
		} finally {
			taskManager.addTask(mDeleteSkillInfoTask);
		}
	}
	
	/**
	 * Same rules as setLearnInfoEditing, for interest rows.
	 */
	protected void setInterestInfoEditing(boolean editing) {
		if (mHasGetUserDetail == false)
			return;

		int size = mUserDetailInfo.getUserInterestInfos().size();
		mIsEditingInterestInfo = editing;
		if (mIsEditingInterestInfo) {
			if (size < INTEREST_INFO_COUNT_LIMIT) {
				mTextAddInterestInfo.setVisibility(View.VISIBLE);
			}
		} else {
			if (mTextAddInterestInfo.getVisibility() == View.VISIBLE) {
				mTextAddInterestInfo.setVisibility(View.GONE);
			}
		}

		mInterestInfoAdapter.setIsEditing(mIsEditingInterestInfo);
		mInterestInfoAdapter.notifyDataSetChanged();
	}

	/**
	 * Same flow as deleteWorkInfo, for interest rows.
	 */
	protected void deleteInterestInfo(final int index) {
		if (mHasGetUserDetail == false)
			return;
		if (mDeleteInterestInfoTask != null
				&& mDeleteInterestInfoTask.getStatus() == AsyncTask.Status.RUNNING)
			return;

		final UserInterestInfo info = mUserDetailInfo.getUserInterestInfos().get(index);
		int id = info.getId();
		mDeleteInterestInfoTask = new DeleteInterestInfoTask(this, id, localization.getLanguage("save_to_server")) {
			protected void onExecuteOk() {
				super.onExecuteOk();
				DataUtil.clear();
				mUserDetailInfo.getUserInterestInfos().remove(info);
				mInterestInfoAdapter = new InterestInfoAdapter(MyInfoActivity.this, handler, mUserDetailInfo.getUserInterestInfos());
				mListInterestInfo.setAdapter(mInterestInfoAdapter);
				setInterestInfoEditing(false);
				setListViewHeightBasedOnChildren(mListInterestInfo);
			};
		};
		try {
			mDeleteInterestInfoTask.execute();
		} catch (Exception e1) {
			return;
		} finally {
			taskManager.addTask(mDeleteInterestInfoTask);
		}
	}

	/**
	 * Same rules as setLearnInfoEditing, for place rows.
	 */
	protected void setPlaceInfoEditing(boolean editing) {
		if (mHasGetUserDetail == false)
			return;

		int size = mUserDetailInfo.getUserPlaceInfos().size();
		mIsEditingPlaceInfo = editing;
		if (mIsEditingPlaceInfo) {
			if (size < PLACE_INFO_COUNT_LIMIT) {
				mTextAddPlaceInfo.setVisibility(View.VISIBLE);
			}
		} else {
			if (mTextAddPlaceInfo.getVisibility() == View.VISIBLE) {
				mTextAddPlaceInfo.setVisibility(View.GONE);
			}
		}

		mPlaceInfoAdapter.setIsEditing(mIsEditingPlaceInfo);
		mPlaceInfoAdapter.notifyDataSetChanged();
	}

	/**
	 * Same flow as deleteWorkInfo, for place rows. The list changes only after the server confirms
	 * the delete.
	 */
	protected void deletePlaceInfo(final int index) {
		if (mHasGetUserDetail == false)
			return;
		if (mDeletePlaceInfoTask != null
				&& mDeletePlaceInfoTask.getStatus() == AsyncTask.Status.RUNNING)
			return;

		final UserPlaceInfo info = mUserDetailInfo.getUserPlaceInfos().get(index);
		int id = info.getId();
		mDeletePlaceInfoTask = new DeletePlaceInfoTask(this, id, localization.getLanguage("save_to_server")) {
			protected void onExecuteOk() {
				super.onExecuteOk();
				DataUtil.clear();
				mUserDetailInfo.getUserPlaceInfos().remove(info);
				mPlaceInfoAdapter = new PlaceInfoAdapter(MyInfoActivity.this, handler, mUserDetailInfo.getUserPlaceInfos());
				mListPlaceInfo.setAdapter(mPlaceInfoAdapter);
				setPlaceInfoEditing(false);
				setListViewHeightBasedOnChildren(mListPlaceInfo);
			};
		};
		try {
			mDeletePlaceInfoTask.execute();
		} catch (Exception e1) {
			return;
		} finally {
			taskManager.addTask(mDeletePlaceInfoTask);
		}
	}
}
