/*
 * Builds the contact section of the card editor: a titled list of rows for mobile, QQ, email,
 * weixin and telephone, each filled from the user's detail info and pre-checked when the
 * identity's contact info already holds that field. Ticking or unticking a row reaches save
 * through BasicInfoCheckClickListener; save sends a GET to the identity update URL carrying the
 * field names that setParam derives from alreadyLists. Clicking a row's text opens a dialog, and
 * confirming it runs an UpdateContactInfoTask that sets only that field; on success the row shows
 * the new text and becomes checked. When the current identity id is 0, a new card is created first
 * and its id is used.
 */
package com.renrato.android.card.edit.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.edit.listener.BasicInfoCheckClickListener;
import com.renrato.android.card.edit.load.CreateNewsCardUtils;
import com.renrato.android.card.view.NoteNameDialog;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.location.Localization;
import com.renrato.android.task.TaskManager;
import com.renrato.android.task.UpdateContactInfoTask;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.TextUtil;
import com.renrato.android.util.Utils;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserContactInfo;
import com.renrato.type.UserDetailInfo;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

public class ContactView extends RelativeLayout {

	private Activity context;
	private TextView titleName;
	public LinearLayout titleContentLinear;
	/**
	 * Collects every UpdateContactInfoTask started from the edit dialog.
	 */
	private TaskManager taskManager = new TaskManager();
	private LayoutInflater inflater;
	private Localization localization;
	/**
	 * The most recent update task; while it is RUNNING, further dialog confirmations are ignored.
	 */
	private UpdateContactInfoTask mUpdateContactInfoTask;
	/**
	 * Read from the current identity in initView and again before each checkbox save, and replaced
	 * by the new card's id when a card has to be created first.
	 */
	public int identityId;
	public BasicInfoCheckClickListener onclickListener;

	/**
	 * Shared by every row. The clicked view must be a TextView whose tag is a ShowNameChildView,
	 * because both casts below rely on that.
	 */
	public OnClickListener mCityClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// 初始化修改联系人吗信息
			NoteNameDialog noteNameDialog = new NoteNameDialog(context);
			noteNameDialog.setButtonListener("修改", ((TextView) v).getText()
					.toString().trim(), new NoteNameDialog.ComfrimCallBack() {

				@Override
				public void comfrim(final String content) {
					// A confirmation made while the previous task is still running is dropped, not
					// queued, so the row keeps its old text.
					if (mUpdateContactInfoTask == null
							|| mUpdateContactInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
						final ShowNameChildView childView = (ShowNameChildView) v
								.getTag();
						// A fresh info object is used, so the request carries only the one field
						// edited here. A fieldType that matches none of the branches below sends
						// it with no field set.
						UserContactInfo createContactInfo = DataUtil
								.createContactInfo();
						if ("mobile".equals(childView
								.getFieldType()))
							createContactInfo.setMobile(content);

						else if ("mobile_work".equals(childView
								.getFieldType()))
							createContactInfo.setMobileWork(content);
						else if ("qq".equals(childView
								.getFieldType()))
							createContactInfo.setQQ(content);
						else if ("qq2".equals(childView
								.getFieldType()))
							createContactInfo.setQQ2(content);
						else if ("email".equals(childView
								.getFieldType()))
							createContactInfo.setEmail(content);
						else if ("email_work".equals(childView
								.getFieldType()))
							createContactInfo.setMailWork(content);
						else if ("telephone".equals(childView
								.getFieldType()))
							createContactInfo.setTelephone(content);
						else if ("fax".equals(childView
								.getFieldType()))
							createContactInfo.setFax(content);
						else if ("weibo".equals(childView
								.getFieldType()))
							createContactInfo.setWeibo(content);
						else if ("weixin".equals(childView
								.getFieldType()))
							createContactInfo.setWeixin(content);
						else if ("home_address".equals(childView
								.getFieldType()))
							createContactInfo.setHomeAddress(content);
						else if ("work_address".equals(childView
								.getFieldType()))
							createContactInfo.setWorkAddress(content);
						else if ("msn".equals(childView
								.getFieldType()))
							createContactInfo.setMsn(content);

						// The row's text and check state change only in onExecuteOk, so a failed
						// update leaves the row as it was.
						mUpdateContactInfoTask = new UpdateContactInfoTask(
								context, createContactInfo,
								localization.getLanguage("save_to_server")) {
							@Override
							protected void onExecuteOk() {
								super.onExecuteOk();
								((TextView) v).setText(content);
								childView.setChecked();
							}
						};
						// The finally block also runs on the early return, so the task is added to
						// taskManager whether or not execute threw.
						try {
							mUpdateContactInfoTask.execute();
						} catch (Exception e) {
							return;
						} finally {
							taskManager.addTask(mUpdateContactInfoTask);
						}
					}
				}
			}, false);
		}
	};

	public ContactView(Activity context) {
		super(context);
		initView(context);
	}

	public ContactView(Activity context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ContactView(Activity context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * All three constructors call this. Field initializers run right after super(), so contactInfo
	 * and alreadyLists are already set up when it runs.
	 */
	public void initView(Activity context) {
		this.context = context;
		IdentityInfo curIdentityInfo = DataUtil.getCurIdentityInfo();
		identityId = curIdentityInfo.getIdentityId();
		UserContactInfo createContactInfo = DataUtil
				.createContactInfo(identityId);
		UserDetailInfo userDetailInfo = DataUtil.getUserDetailInfo();
		// If there is no user detail info, contactInfo stays null and setBasicInfoEntity adds no
		// rows.
		if (userDetailInfo != null)
			contactInfo = userDetailInfo.getUserContactInfo();

		localization = MingxinpianApp.getLocalization();
		inflater = LayoutInflater.from(context);

		// Inflated with no parent and then added as this layout's only child, so the title and the
		// row container live inside it.
		View view = inflater.inflate(R.layout.contact_view, null);
		titleName = (TextView) view.findViewById(R.id.view_title_name);
		titleName.setText(localization.getLanguage("contact"));
		titleContentLinear = (LinearLayout) view
				.findViewById(R.id.view_content_listview);
		addView(view);

		// setBasicInfoEntity builds onclickListener before it creates any row, so every row gets
		// the listener.
		setBasicInfoEntity(contactInfo, createContactInfo);
	}

	private UserContactInfo contactInfo = null;

	/**
	 * The request always sends identityBase.identityId; setParam adds the new and deleted field
	 * lists. The response callbacks only call the BaseTask defaults.
	 */
	public void save(final String fieldType, final boolean isCheck) {
		AjaxParams params = new AjaxParams();
		params.put("identityBase.identityId", String.valueOf(identityId));
		setParam(params, fieldType, isCheck);
		BaseHttpExcutor http = new BaseHttpExcutor(new BaseTask() {
			@Override
			public void onSuccess(String strMsg, ProgressDialog showProgress)
					throws BaseException {
				super.onSuccess(strMsg, showProgress);
			}

			@Override
			public void onFailure(final String strMsg,
					ProgressDialog showProgress) {
				super.onFailure(strMsg, showProgress);
			}

		});
		http.exutorForGet(context,
				UrlConfig.getUrlPath(UrlConfig.IDENTITY_UPDATE), params);
	}

	/**
	 * @param contactInfo
	 *            最原始的信息
	 * @param createContactInfo
	 *            要更新的信息
	 */
	public void setBasicInfoEntity(UserContactInfo contactInfo,
			UserContactInfo createContactInfo) {
		// Each row gets this listener, and every check change leads to one save call for that
		// row's field.
		onclickListener = new BasicInfoCheckClickListener(
				new BasicInfoCheckClickListener.ChackBoxSelectCallBack() {
					@Override
					public void checked(final String fieldType,
							final boolean isCheck) {
						// The assignment inside the condition refreshes identityId from the
						// current identity before each save.
						if ((ContactView.this.identityId = DataUtil.getCurIdentityInfo().getIdentityId()) == 0) {
							// With no card yet (id 0), the card is created first and the save runs
							// only in success, using the id it returns.
							CreateNewsCardUtils.createNewsCard(context,
									new CreateNewsCardUtils.BaseListener() {

										@Override
										public void success(int identityId) {
											ContactView.this.identityId = identityId;
											save(fieldType, isCheck);
										}

										// If creating the card fails, nothing is sent and the
										// change is not saved.
										@Override
										public void feid() {
										}
									});
						} else {
							save(fieldType, isCheck);
						}
					}
				});
		// With no original info, the section stays empty. Otherwise the five rows are added in
		// this fixed order.
		if (contactInfo != null) {
			initContactView(
					localization.getLanguage("title_mobile"),
					contactInfo.getMobile(), createContactInfo.getMobile(),
					"mobile");
			initContactView(
					localization.getLanguage("title_qq"),
					contactInfo.getQQ(), createContactInfo.getQQ(),
					"qq");
			initContactView(
					localization.getLanguage("title_email"),
					contactInfo.getEmail(), createContactInfo.getEmail(),
					"email");
			initContactView(
					localization.getLanguage("title_weixin"),
					contactInfo.getWeixin(), createContactInfo.getWeixin(),
					"weixin");
			initContactView(
					localization.getLanguage("title_phone"),
					contactInfo.getTelephone(),
					createContactInfo.getTelephone(),
					"telephone");

		}
	}

	/**
	 * @param title
	 *            标题名称
	 * @param content
	 *            原始内容
	 * @param createContactInfo
	 *            选了的内容
	 * @param type
	 *            类型
	 */
	private BasicInfoChildView initContactView(String title, String content,
			String createContactInfo, String type) {
		// A field that is empty in the original info still gets a row, with empty text. It can
		// only be checked at load when the original value is present.
		BasicInfoChildView view = new BasicInfoChildView(context);
		view.setCheckListener(onclickListener);
		if (!TextUtils.isEmpty(content)) {
			view.setContent(title, content, type);
			if (!TextUtils.isEmpty(createContactInfo)) {
				// alreadyLists records each field that is checked at load; setParam later reads it
				// and changes it.
				alreadyLists.add(type);
				view.setChecked();
			}
		} else {
			view.setContent(title, "", type);
		}
		// Every row, empty or not, opens the edit dialog when its text is clicked.
		view.setOnClickListener(context, mCityClickListener);
		titleContentLinear.addView(view);
		return view;
	}

	/**
	 * Names of the fields currently counted as selected, filled by initContactView and reduced by
	 * setParam.
	 */
	private List<String> alreadyLists = new ArrayList<String>();

	/**
	 * @param params
	 * @param newType
	 * @param isCheck
	 *            checkbox的状态
	 */
	public void setParam(AjaxParams params, String newType, boolean isCheck) {
		// This list always holds exactly newType, so it is never empty. That fixes which branches
		// below can run.
		List<String> currentBasicList = new ArrayList<String>();
		currentBasicList.add(newType);
		// With nothing already selected, only newType is sent as a new field.
		if (isCheck) {
			// 原来没选中，现在选中
			if (Utils.isEmpty(alreadyLists)
					&& !Utils.isEmpty(currentBasicList)) {
				params.put("newUserContactFields", TextUtil
						.getDelimiterSeperatedString(",", currentBasicList));
			}
			else if (!Utils.isEmpty(alreadyLists)
					&& Utils.isEmpty(currentBasicList)) {
				params.put("delUserContactFields",
						TextUtil.getDelimiterSeperatedString(",", alreadyLists));
			} else if (!Utils.isEmpty(alreadyLists)
					&& !Utils.isEmpty(currentBasicList)) {
				// newType is removed from alreadyLists if it is there; otherwise it goes into
				// newBasicList. Example: alreadyLists [mobile, qq], checking email sends
				// newUserContactFields "email" and delUserContactFields "mobile,qq". Checking qq
				// instead removes qq, then sends only delUserContactFields "mobile".
				List<String> newBasicList = new ArrayList<String>();
				for (String basicString : currentBasicList) {
					if (alreadyLists.contains(basicString)) {
						alreadyLists.remove(basicString);
					} else {
						newBasicList.add(basicString);
					}
				}
				if (!Utils.isEmpty(newBasicList)) {
					params.put("newUserContactFields", TextUtil
							.getDelimiterSeperatedString(",", newBasicList));
				}

				// alreadyLists has been changed by the loop above, so this sends whatever remains
				// after newType was taken out.
				if (!Utils.isEmpty(alreadyLists)) {
					params.put("delUserContactFields", TextUtil
							.getDelimiterSeperatedString(",", alreadyLists));
				}
			}
		} else {
			// 原来勾上现在未勾
			if (!Utils.isEmpty(currentBasicList)) {
				// Unchecking sends only newType as deleted, and alreadyLists is not changed.
				params.put("delUserContactFields",
						TextUtil.getDelimiterSeperatedString(",",
								currentBasicList));
			}
		}
	}
}
