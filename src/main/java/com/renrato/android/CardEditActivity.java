/*
 * Lets a user edit the profile card of one identity passed in through the launching intent,
 * building a vertical stack of section views under a header. ensureUi records the identity in
 * DataUtil and finds the container. onCreate then adds the header and gets the user's detail info
 * and the identity's detail info, each from the DataUtil cache or from an HTTP GET whose result is
 * cached, before showView and initView append the basic, work, skill, learning and contact
 * sections. Results from child screens come back through onActivityResult, which patches one
 * section by request code or rebuilds the whole stack, and sex or city changes are sent to the
 * server through SaveBasicInfo. onDestroy drops the cached identity detail and the current
 * identity.
 */
package com.renrato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.edit.activity.SingletureActivity;
import com.renrato.android.card.edit.view.BasicAllInfoView;
import com.renrato.android.card.edit.view.ContactView;
import com.renrato.android.card.edit.view.HeadIconView;
import com.renrato.android.card.edit.view.LearningAllInfoView;
import com.renrato.android.card.edit.view.SkillAllInfoView;
import com.renrato.android.card.edit.view.WorkAllInfoView;
import com.renrato.android.card.view.EditCardDialog;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.task.TaskManager;
import com.renrato.android.task.UpdateBasicInfoTask;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.JsonUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.TextUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityDetailInfo;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserBasicInfo;
import com.renrato.type.UserContactInfo;
import com.renrato.type.UserDetailInfo;
import com.renrato.type.UserInterestInfo;
import com.renrato.type.UserLearningInfo;
import com.renrato.type.UserPlaceInfo;
import com.renrato.type.UserSkillInfo;
import com.renrato.type.UserWorkInfo;

import java.io.IOException;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 编辑名片页面
 * 
 * 
 */
public class CardEditActivity extends BaseActivity {

	/**
	 * Last basic-info save that was started; kept so SaveBasicInfo can skip starting another while
	 * this one is still running.
	 */
	private UpdateBasicInfoTask mUpdateBasicInfoTask;

	/**
	 * 顶部返回监听
	 */
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Holds this activity, assigned in ensureUi; the section views, the dialog and the HTTP
	 * requests are built with it.
	 */
	private Activity context;
	/**
	 * Container that every section view is appended to, in creation order; the default branch of
	 * onActivityResult empties it and rebuilds.
	 */
	private LinearLayout editGroupView;
	/**
	 * Section views are replaced by new instances each time initView runs; onActivityResult and
	 * the signing callback use whichever instance was created last.
	 */
	private BasicAllInfoView basicInfoView;
	private WorkAllInfoView workView;
	private SkillAllInfoView skillView;
	private LearningAllInfoView learningView;
	private HeadIconView headIconView;

	private ContactView contactView;
	/**
	 * Collects every basic-info save task that SaveBasicInfo starts.
	 */
	private TaskManager taskManager = new TaskManager();

	/**
	 * Id of the identity being edited, kept so onDestroy can evict its cached detail.
	 */
	private int identityId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result is OK from the start, so the caller sees OK however the screen is left.
		setResult(RESULT_OK);
		// initHeadIcon needs context and editGroupView, which ensureUi assigns; the header is
		// filled from the current identity right away, before any detail is loaded.
		initHeadIcon();
		headIconView.setHeadIcon(DataUtil.getCurIdentityInfo().getMyLogo());
		headIconView.setName(DataUtil.getCurIdentityInfo().getDisplayName());
		headIconView.setAboutContent(DataUtil.getCurIdentityInfo().getAboutMe());
		// createView reuses this params object and adds identityId to it for the second request,
		// so that request also carries fields=All.
		final AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("fields", "All");
		// A cached user detail skips the first request; createView gets no dialog because none was
		// shown.
		if (DataUtil.getUserDetailInfo() != null) {
			createView(ajaxParams, null, ParserUtil.getParserMapper(), DataUtil.getUserDetailInfo());
		}else {
			
			new BaseHttpExcutor(new BaseTask() {
				
				@Override
				public void onFailure(String strMsg, ProgressDialog dialog) {
					super.onFailure(strMsg, dialog);
				}
				
				/**
				 * 访问成功后的执行	
				 */
				@Override
				public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
					// The parsed user detail is cached before createView runs, so a later visit
					// takes the cached branch; the progress dialog is handed on so createView can
					// reuse or dismiss it.
					super.onSuccess(result, dialog);
					try {
						UserDetailInfo userDetailInfo = JsonUtil.fromJson(result, UserDetailInfo.class);
						DataUtil.setUserDetailInfo(userDetailInfo);
						createView(ajaxParams, dialog, ParserUtil.getParserMapper(), userDetailInfo);
						
					} catch (Exception e) {
						e.printStackTrace();
						// Any parse failure is rethrown as BaseException so the task's error
						// handling sees it.
						throw new BaseException(e);
					}
				}
			},localization.getLanguage("waiting"), null, false).exutorForGet(context, UrlConfig.getUrlPath(UrlConfig.USER_INFO_DETAIL), ajaxParams);
		}
	}

	@Override
	protected void ensureUi() throws BaseException {

		// The launching intent must carry an IdentityInfo under "identity_info"; it becomes the
		// current identity before the base setup runs, so getActivityTitle and onCreate read it.
		IdentityInfo mCurrentIdentityInfo = (IdentityInfo) this.getIntent().getSerializableExtra("identity_info");
		identityId = mCurrentIdentityInfo.getIdentityId();
		DataUtil.setCurIdentityInfo(mCurrentIdentityInfo);
		context = this;
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		// The right button opens the card edit dialog.
		setRightButtonAction("操作", onOpeartationClickListener);
		editGroupView = (LinearLayout) findViewById(R.id.edit_card_group_view);

	}

	/**
	 * Creates the header view and appends it; it has to run while editGroupView is empty for the
	 * header to sit above the sections.
	 */
	public void initHeadIcon() {
		headIconView = new HeadIconView(context);
		headIconView.setCurrentActivity(this);
		editGroupView.addView(headIconView);
	}

	private View.OnClickListener onOpeartationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			new EditCardDialog(context);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this identity's cached detail and clears the current identity, so the next
		// opening of the screen fetches the detail from the server again.
		DataUtil.clearIdentityDetityInfo(identityId);
		DataUtil.setCurIdentityInfo(null);
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_edit_card;
	}

	@Override
	protected String getActivityTitle() {
		// Uses the identity's title when one is current, otherwise the localized "edit_card" text.
		return DataUtil.getCurIdentityInfo() != null ? DataUtil.getCurIdentityInfo().getIdentityTitle() : localization.getLanguage("edit_card");
	}

	/**
	 * 创建view 
	 * @param ajaxParams
	 * @param dialog
	 * @param objectMapper
	 * @param userDetailInfo
	 */
	private void createView(final AjaxParams ajaxParams, final ProgressDialog dialog, final ObjectMapper objectMapper,
			UserDetailInfo userDetailInfo) {
		// Picks one of three paths. An identity id of 0 shows only the domain with empty sections.
		// A cached detail for the id is shown at once. Otherwise the detail is fetched from
		// CARD_INFO_DETAIL, cached and shown. In every path a dialog that is still showing gets
		// dismissed.
		final IdentityInfo curIdentityInfo = DataUtil.getCurIdentityInfo();
		if(curIdentityInfo != null){
			final int identityId = curIdentityInfo.getIdentityId();
			if(identityId != 0 ) {
				/**
				 * 身份Id不为0 获取假设已经有的IdentityDetailInfo
				 * 如果有则展示， 否则异步访问
				 */
				final IdentityDetailInfo identityDetailInfo = DataUtil.getIdentityDetailInfo(identityId);
				if (identityDetailInfo != null) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					showView(curIdentityInfo, identityDetailInfo);
				}else {
				
					ajaxParams.put("identityId", String.valueOf(identityId));
					// The incoming dialog is passed on, so this request reuses the progress dialog
					// opened by the first request when there was one.
					new BaseHttpExcutor(new BaseTask() {
						
						@Override
						public void onFailure(String strMsg, ProgressDialog dialog) {
							super.onFailure(strMsg, dialog);
						}
						
						@Override
						public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
							super.onSuccess(result, dialog);
							try {
								final IdentityDetailInfo identityDetailInfo = objectMapper.readValue(result, IdentityDetailInfo.class);
								// The id is copied from the current identity so the cache entry is
								// keyed by the id looked up above; for example, id 42 is stored as
								// 42 and found by getIdentityDetailInfo(42) on the next visit.
								identityDetailInfo.setIdentityId(DataUtil.getCurIdentityInfo().getIdentityId());
								DataUtil.addIdentityDetailInfos(identityDetailInfo);
								// Mobile and email from the contact info are copied onto the
								// current identity object, the same object DataUtil returns as
								// current.
								final UserContactInfo userContactInfo = 	identityDetailInfo.getUserContactInfo();
								if(userContactInfo  != null ){
									 curIdentityInfo.setMobile(userContactInfo.getMobile());
									 curIdentityInfo.setEmail(userContactInfo.getEmail());
								}
								showView(curIdentityInfo, identityDetailInfo);
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
							} catch (IOException e) {
								e.printStackTrace();
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
								// The dialog is dismissed before rethrowing so a failed parse does
								// not leave it on screen.
								throw new BaseException(e);
							}
						}
					}, localization.getLanguage("waiting"), dialog, false).exutorForGet(context, 
							UrlConfig.getUrlPath(UrlConfig.CARD_INFO_DETAIL), ajaxParams);
				}
			
			}else {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				showView(curIdentityInfo, null);
				
			}
		}
	
	}
	
	/**
	 * 从不同的页面回文 进行UI处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are handled; anything else leaves the screen as it is. When the intent
		// has no extras, b stays null.
		if (resultCode == RESULT_OK) {
			Bundle b = null;
			if (data != null) {
				b = data.getExtras();
			}
			// The shared basic-info object from DataUtil is edited in place, and SaveBasicInfo
			// then sends that same object.
			final UserBasicInfo createBasicInfo = DataUtil.createBasicInfo();
			switch (requestCode) {
			// Request 6 returns a sex choice: the label under "value" is shown, and the id under
			// "id" is stored and saved.
			case 6:
				 /* 处理性别 */
				basicInfoView.sexView.setContent(b.getString("value"));
				basicInfoView.sexView.setChecked();
				createBasicInfo.setSex(b.getInt("id"));
				SaveBasicInfo();
				break;
			// For education (1), work (2), organisation (22) and skill (3), an index of -1 means a
			// new entry passed as "result". It is added with the last index of the matching
			// DataUtil list as its position; for example, a list of size 3 gives position 2.
			case 1:
				int index = data.getIntExtra("index", -1);
				if (index == -1) {
					UserLearningInfo userLearningInfo = (UserLearningInfo) data.getSerializableExtra("result");
					learningView.initContactView(userLearningInfo.getSchoolName(), userLearningInfo.getSchoolInYear(),
							userLearningInfo.getDepartment(), String.valueOf(userLearningInfo.getId()),
							userLearningInfo, true, DataUtil.createLearningInfo().size() -1);
				} else {
					// Any other index updates the entry at that position, which is read from
					// DataUtil's list rather than from the intent.
					List<UserLearningInfo> createLearningInfo = DataUtil.createLearningInfo();
					if (!createLearningInfo.isEmpty()) {
						UserLearningInfo userLearningInfo = createLearningInfo.get(index);
						learningView.updateCotactView(userLearningInfo.getSchoolName(),
								userLearningInfo.getSchoolInYear(), userLearningInfo.getDepartment(),
								String.valueOf(userLearningInfo.getId()), userLearningInfo, true);
					}
				}
				break;
			case 2:
				int workIndex = data.getIntExtra("index", -1);
				if (workIndex == -1) {
					UserWorkInfo userLearningInfo = (UserWorkInfo) data.getSerializableExtra("result");
					if (userLearningInfo != null) {
						workView.initContactView(userLearningInfo.getCompanyName(), userLearningInfo.getPositionName(),
								String.valueOf(userLearningInfo.getId()), userLearningInfo, true, DataUtil.createWorkInfo().size() - 1);
					}
				}else {
					List<UserWorkInfo> createWorkInfo = DataUtil.createWorkInfo();
					if(!createWorkInfo.isEmpty()) {
						UserWorkInfo userLearningInfo = createWorkInfo.get(workIndex);
						workView.updateCotactView(userLearningInfo.getCompanyName(), userLearningInfo.getPositionName(),
								String.valueOf(userLearningInfo.getId()), userLearningInfo, true);
					
					}
				}
				break;
			case 22:
				int orginIndex = data.getIntExtra("index", -1);
				if (orginIndex == -1) {
					UserWorkInfo userLearningInfo = (UserWorkInfo) data.getSerializableExtra("result");
					if (userLearningInfo != null) {
						workView.initOrginView(userLearningInfo.getCompanyName(), String.valueOf(userLearningInfo.getId()),
							userLearningInfo, true, DataUtil.createWorkInfo().size() - 1);
				}
				}else {
					List<UserWorkInfo> createWorkInfo = DataUtil.createWorkInfo();
					if(!createWorkInfo.isEmpty()) {
						UserWorkInfo userLearningInfo = createWorkInfo.get(orginIndex);
						workView.updateOrganView(userLearningInfo.getCompanyName(), String.valueOf(userLearningInfo.getId()),
							userLearningInfo,true);
					}
					
				}
				break;
			// Request 9 returns a district id under "city_code"; its text comes from
			// TextUtil.getLocation, and the id is stored and saved as the city code.
			case 9:
				int districtId = b.getInt("city_code");
				basicInfoView.cityCodeView.setContent(TextUtil.getLocation(districtId));
				basicInfoView.cityCodeView.setChecked();
				createBasicInfo.setCityCode(districtId);
				SaveBasicInfo();
				break;
			case 3:
				int indexSkill = data.getIntExtra("index", -1);
				if(indexSkill == -1 ) {
					UserSkillInfo userSkill = (UserSkillInfo) data.getSerializableExtra("result");
					skillView.initContactView(userSkill.getName(), userSkill.getRemarks(), String.valueOf(userSkill.getId()),
						userSkill, true, DataUtil.createSkillInfo().size() -1);
				}else {
					List<UserSkillInfo> createSkillInfo = DataUtil.createSkillInfo();
					if(!createSkillInfo.isEmpty()){
						final UserSkillInfo userSkillInfo = createSkillInfo.get(indexSkill);
						skillView.updateCotactView(userSkillInfo.getName(), userSkillInfo.getRemarks(),String.valueOf(userSkillInfo.getId()),userSkillInfo, true);
						
					}
				}
				break;
			// Requests 3012 and 2013 refresh only the header's name or about text from the current
			// identity.
			case 3012:
				final IdentityInfo curIdentityInfo3012 = DataUtil.getCurIdentityInfo();
				if (curIdentityInfo3012 != null) {
					headIconView.setName(curIdentityInfo3012.getDisplayName());
				}
				break;
			case 2013:
				final IdentityInfo curIdentityInfo2013 = DataUtil.getCurIdentityInfo();
				if (curIdentityInfo2013 != null) {
					headIconView.setAboutContent(curIdentityInfo2013.getAboutMe());
				}
				break;
			// Any other OK result rebuilds the whole card. The container is cleared, the header is
			// recreated and refilled, and the sections are redrawn from the cached detail, or left
			// empty if none is cached.
			default:
				final IdentityInfo curIdentityInfo = DataUtil.getCurIdentityInfo();
				if(curIdentityInfo != null ) {
					editGroupView.removeAllViews();
					initHeadIcon();
					headIconView.setHeadIcon(curIdentityInfo.getMyLogo());
					headIconView.setName(curIdentityInfo.getDisplayName());
					headIconView.setAboutContent(curIdentityInfo.getAboutMe());
					showView(curIdentityInfo, DataUtil.getIdentityDetailInfo(curIdentityInfo.getIdentityId()));
				}
				break;
			}
		}
	}
	
	/**
	 * 展示详情的View
	 * @param curIdentityInfo
	 * @param identityDetailInfo
	 */
	private void showView(IdentityInfo curIdentityInfo, IdentityDetailInfo identityDetailInfo) {
		// Nothing is drawn without a current identity; with no detail, only the domain is passed
		// and every section gets null data.
		if(curIdentityInfo != null ) {
			if(identityDetailInfo == null ){
				initView(curIdentityInfo.getDomain(), null, null, null, null, null, null, null, null);
			}else {
				final IdentityInfo identityBase = identityDetailInfo.getIdentityBase(); /*获取到用户IdentityBase信息*/
				final UserBasicInfo userBasicInfo = identityDetailInfo.getUserBasicInfo(); /*获取用户基本信息*/
				final UserContactInfo userContactInfo = identityDetailInfo.getUserContactInfo(); /*获取到联系人信息*/
				// The contact copy is repeated here so the cached-detail path also updates mobile
				// and email on the current identity.
				if(userContactInfo != null ){
					curIdentityInfo.setMobile(userContactInfo.getMobile());
					curIdentityInfo.setEmail(userContactInfo.getEmail());
				}
				final List<UserLearningInfo> userLearningInfos = identityDetailInfo.getUserLearningInfos(); /*获取教育背景*/
				final List<UserWorkInfo> userWorkInfos = identityDetailInfo.getUserWorkInfos(); /*获取工作背景*/
				final List<UserSkillInfo> userSkillInfos = identityDetailInfo.getUserSkillInfos(); /*获取技能背景*/
				final List<UserInterestInfo> userInterestInfos = identityDetailInfo.getUserInterestInfos(); /*获取兴趣背景*/
				final List<UserPlaceInfo> userPlaceInfos = identityDetailInfo.getUserPlaceInfos(); /*获取接待过的地方*/
				initView(curIdentityInfo.getDomain(),identityBase,userBasicInfo,userContactInfo,
						userLearningInfos,userWorkInfos,userSkillInfos,userInterestInfos,userPlaceInfos);/*初始化View*/
			}
		}
	}
	
	/**
	 * Sections are appended after the header in a fixed order: basic, work, skill, learning,
	 * contact. Each call adds a new set without removing the old ones, so a rebuild must clear
	 * editGroupView first, as the default branch of onActivityResult does.
	 */
	private void initView(String domain ,IdentityInfo identityInfo,UserBasicInfo userBasicInfo, UserContactInfo userContactInfo, 
			List<UserLearningInfo> userLearningInfos, List<UserWorkInfo> userWorkInfos, 
			List<UserSkillInfo> userSkillInfos, List<UserInterestInfo> userInterestInfos, List<UserPlaceInfo> userPlaceInfos){
		initHeadIconInfo(identityInfo);//初始化头像
		initUserBaseInfo(userBasicInfo);/* 初始化用户基本信息 */
		initWorkBaseInfo(userWorkInfos);/* 初始化用户工作列表 */
		initSkillInfo(userSkillInfos);/* 初始化用户技能列表 */
		initLearningInfo(userLearningInfos);/* 初始化用户教育背景列表 */
		initContactInfo(userContactInfo); /* 初始化用户联系人信息*/
	}
	
	private void SaveBasicInfo() {
		// A new save starts only when no earlier one is running; a change made while a save runs
		// is not sent by this call.
		if (mUpdateBasicInfoTask == null || mUpdateBasicInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
			UserBasicInfo createBasicInfo = DataUtil.createBasicInfo();
			mUpdateBasicInfoTask = new UpdateBasicInfoTask(context, createBasicInfo,
					localization.getLanguage("save_to_server")) {

				@Override
				protected void onExecuteOk() {
					super.onExecuteOk();
				}
			};
			try {
				// The finally block registers the task with taskManager even when execute throws
				// and the catch returns.
				mUpdateBasicInfoTask.execute();
			} catch (Exception e) {
				return;
			} finally {
				taskManager.addTask(mUpdateBasicInfoTask);
			}
		}
	}

	public void initHeadIconInfo(IdentityInfo identityInfo) {
		if (identityInfo != null) {
			headIconView.setHeadIcon(identityInfo.getMyLogo());
			headIconView.setName(identityInfo.getDisplayName());
			headIconView.setAboutContent(identityInfo.getAboutMe());
		}
		// When tapped, the signing callback reads the current work, learning and skill lists from
		// their section views; initView creates those views right after this call, so they exist
		// once initView returns.
		headIconView.setSignCallBackListener(new HeadIconView.SignCallBack() {

			@Override
			public void startActivity() {
				SingletureActivity.startActivity(context, workView.getWorkInfos(),
						learningView.getLearningInfos(), skillView.getSkillInfos());
			}
		});

	}

	public void initUserBaseInfo(UserBasicInfo identityUserBasicInfo) {

		// Each init method creates a new section view and appends it below the views already in
		// editGroupView.
		basicInfoView = new BasicAllInfoView(context);

		editGroupView.addView(basicInfoView);
	}

	/**
	 * 初始化联系信息
	 * @param identityUserBasicInfo
	 */
	public void initContactInfo(UserContactInfo identityUserBasicInfo) {
		contactView = new ContactView(context);
		editGroupView.addView(contactView);
	}
	
	/**
	 * 初始化工作信息
	 * @param identityUserWorkInfos
	 */
	public void initWorkBaseInfo(List<UserWorkInfo> identityUserWorkInfos) {
		workView = new WorkAllInfoView(context);
		editGroupView.addView(workView);
	}

	/**
	 * 初始化技能信息
	 * @param userSkillInfos
	 */
	public void initSkillInfo(List<UserSkillInfo> userSkillInfos) {
		skillView = new SkillAllInfoView(context);
		editGroupView.addView(skillView);
	}

	/**
	 * 初始化学习信息
	 * @param userLearningInfos
	 */
	public void initLearningInfo(List<UserLearningInfo> userLearningInfos) {
		learningView = new LearningAllInfoView(context);
		editGroupView.addView(learningView);
	}
}
