/*
 * Builds a read-only block titled "其他资料" and fills it with CommonContentView rows, each a label
 * with a value. Each setter appends its rows to the same container, titleContentLinear, in the
 * order it is called. Nothing in this class removes rows, so calling a setter twice shows its
 * entries twice. setUserBasicInfo adds a row only for fields that are filled in, and looks up its
 * labels by key through the shared Localization.
 */
package com.renrato.android.card.edit.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.location.Localization;
import com.renrato.android.util.TextUtil;
import com.renrato.type.UserBasicInfo;
import com.renrato.type.UserInterestInfo;
import com.renrato.type.UserLearningInfo;
import com.renrato.type.UserPlaceInfo;
import com.renrato.type.UserSkillInfo;
import com.renrato.type.UserWorkInfo;

import java.util.List;

public class OtherInfoView extends RelativeLayout {
	private TextView titleName;
	private ImageButton titleEditButton;
	private LinearLayout titleContentLinear;
	private Context context;// 上下文
	private Localization localization;// 多语言管理
	private Activity activity;
	private LayoutInflater inflater;

	public OtherInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public OtherInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public OtherInfoView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * All three constructors end here, so every instance has context, localization, inflater and
	 * titleContentLinear set before any setter runs. The setters depend on titleContentLinear
	 * being non-null.
	 */
	public void initView(Context context) {
		this.context = context;
		localization = MingxinpianApp.getLocalization();
		inflater = LayoutInflater.from(context);
		// view生成流程view-->title+titlecontentLinear-->commenview -->title+title
		// content;
		View view = inflater.inflate(R.layout.contact_view, null);

		// title
		titleName = (TextView) view.findViewById(R.id.view_title_name);
		// The title is a fixed literal here, while the row labels in setUserBasicInfo go through
		// localization.
		titleName.setText("其他资料");
		// content
		titleContentLinear = (LinearLayout) view
				.findViewById(R.id.view_content_listview);
		// The layout is inflated without a parent, so its root layout params from XML are dropped,
		// and addView applies this RelativeLayout's defaults.
		addView(view);
	}

	public void setTitleEditAction(int res) {
		titleEditButton.setBackgroundResource(res);
	}

	/**
	 * A null list adds nothing and null entries are skipped. Every other entry adds one row of
	 * school name and school type, after any rows already present.
	 */
	public void setUserLearingInfos(List<UserLearningInfo> userLearningInfos) {
		if (null != userLearningInfos) {
			for (int i = 0; i < userLearningInfos.size(); i++) {
				UserLearningInfo info = userLearningInfos.get(i);
				if (null != info) {
					CommonContentView contentView = new CommonContentView(
							context);
					contentView.setName(info.getSchoolName());
					contentView.setContent(info.getSchoolType());
					titleContentLinear.addView(contentView);
				}
			}
		}
	}

	/**
	 * Same pattern as the learning rows, with the interest name as the label and its remarks as
	 * the value.
	 */
	public void setUserInterestInfos(List<UserInterestInfo> userInterestInfos) {
		if (null != userInterestInfos) {
			for (int i = 0; i < userInterestInfos.size(); i++) {
				UserInterestInfo info = userInterestInfos.get(i);
				if (null != info) {
					CommonContentView contentView = new CommonContentView(
							context);
					contentView.setName(info.getName());
					contentView.setContent(info.getRemarks());
					titleContentLinear.addView(contentView);
				}
			}
		}
	}

	/**
	 * Each non-null work entry becomes a row of company name and position name. A null list is
	 * ignored.
	 */
	public void setUserWorkInfos(List<UserWorkInfo> userWorkInfos) {
		if (null != userWorkInfos) {
			for (int i = 0; i < userWorkInfos.size(); i++) {
				UserWorkInfo info = userWorkInfos.get(i);
				if (null != info) {
					CommonContentView contentView = new CommonContentView(
							context);
					contentView.setName(info.getCompanyName());
					contentView.setContent(info.getPositionName());
					titleContentLinear.addView(contentView);
				}
			}
		}
	}

	/**
	 * Skill entries map name to remarks, the same way as interests.
	 */
	public void setUserSkillInfos(List<UserSkillInfo> userSkillInfos) {
		if (null != userSkillInfos) {
			for (int i = 0; i < userSkillInfos.size(); i++) {
				UserSkillInfo info = userSkillInfos.get(i);
				if (null != info) {
					CommonContentView contentView = new CommonContentView(
							context);
					contentView.setName(info.getName());
					contentView.setContent(info.getRemarks());
					titleContentLinear.addView(contentView);
				}
			}
		}
	}

	/**
	 * Place entries map name to remarks. A null list or a null element is skipped.
	 */
	public void setUserPlaceInfos(List<UserPlaceInfo> userPlaceInfos) {
		if (null != userPlaceInfos) {
			for (int i = 0; i < userPlaceInfos.size(); i++) {
				UserPlaceInfo info = userPlaceInfos.get(i);
				if (null != info) {
					CommonContentView contentView = new CommonContentView(
							context);
					contentView.setName(info.getName());
					contentView.setContent(info.getRemarks());
					titleContentLinear.addView(contentView);
				}
			}
		}
	}

	public void setCurrentActivity(Activity activity) {
		this.activity = activity;
	}

	/***
	 * 设置用户基本信息，除开tag值
	 */
	public void setUserBasicInfo(UserBasicInfo basicInfo) {
		// A null basicInfo adds no rows. Each later field is checked on its own, so rows appear in
		// this fixed order, with empty fields left out.
		if (null != basicInfo) {
			if (!TextUtils.isEmpty(basicInfo.getRealname())) {
				CommonContentView contentView = new CommonContentView(context);
				contentView.setName(localization
						.getLanguage("title_name"));
				contentView.setContent(basicInfo.getRealname());
				titleContentLinear.addView(contentView);
			}

			if (!TextUtils.isEmpty(basicInfo.getEnglishname())) {
				CommonContentView contentView = new CommonContentView(context);
				contentView.setName(localization
						.getLanguage("title_english_name"));
				contentView.setContent(basicInfo.getEnglishname());
				titleContentLinear.addView(contentView);
			}
			if (!TextUtils.isEmpty(basicInfo.getNickname())) {
				CommonContentView contentView = new CommonContentView(context);
				contentView.setName(localization
						.getLanguage("title_nick_name"));
				contentView.setContent(basicInfo.getNickname());
				titleContentLinear.addView(contentView);
			}

			// A sex of -1 means unset and adds no row. 0 shows the "female" text, and any other
			// value, for example 1, shows "male".
			if (basicInfo.getSex() != -1) {
				CommonContentView contentView = new CommonContentView(context);
				contentView.setName(localization
						.getLanguage("title_sex"));
				contentView
						.setContent(basicInfo.getSex() == 0 ? localization
								.getLanguage("female")
								: localization
										.getLanguage("male"));
				titleContentLinear.addView(contentView);
			}

			if (!TextUtils.isEmpty(basicInfo.getBirthday())) {
				CommonContentView contentView = new CommonContentView(context);
				contentView.setName(localization
						.getLanguage("title_birthday"));
				contentView.setContent(basicInfo.getBirthday());
				titleContentLinear.addView(contentView);
			}

			if (!TextUtils.isEmpty(basicInfo.getLunar())) {
				CommonContentView contentView = new CommonContentView(context);
				contentView.setName(localization
						.getLanguage("title_lunar"));
				// The stored lunar value is lowercased and used as a localization key, not shown
				// as it is. The row therefore shows whatever localization returns for that key.
				contentView.setContent(localization.getLanguage(basicInfo
						.getLunar().toLowerCase()));
				titleContentLinear.addView(contentView);
			}

			// keyLocal is only assigned and read inside the star branch below.
			String keyLocal;
			if (!TextUtils.isEmpty(basicInfo.getStar())) {
				// The exact value "Goat" maps to the key "goat_star". Any other star is lowercased
				// to form its key, so "Leo" would look up "leo".
				if ("Goat".equals(basicInfo.getStar())) {
					keyLocal = "goat_star";
				} else {
					keyLocal = basicInfo.getStar().toLowerCase();
				}

				CommonContentView contentView = new CommonContentView(context);
				contentView.setName(localization
						.getLanguage("title_star"));
				contentView.setContent(localization.getLanguage(keyLocal));
				titleContentLinear.addView(contentView);
			}

			if (!TextUtils.isEmpty(basicInfo.getBloodType())) {
				CommonContentView contentView = new CommonContentView(context);
				contentView.setName(localization
						.getLanguage("title_bloodtype"));
				// Blood type is shown raw, with no localization lookup.
				contentView.setContent(basicInfo.getBloodType());
				titleContentLinear.addView(contentView);
			}

			if (!TextUtils.isEmpty(basicInfo.getRelathionship())) {
				CommonContentView contentView = new CommonContentView(context);
				contentView.setName(localization
						.getLanguage("title_relationship"));
				// Relationship follows the lunar pattern: the value is lowercased and used as a
				// localization key.
				contentView.setContent(localization.getLanguage(basicInfo
						.getRelathionship().toLowerCase()));
				titleContentLinear.addView(contentView);
			}

			// A city code of 0 means no city. Any other code goes through TextUtil.getLocation to
			// produce the row text.
			if (0 != basicInfo.getCityCode()) {
				CommonContentView contentView = new CommonContentView(context);
				contentView.setName(localization
						.getLanguage("title_city"));
				contentView.setContent(TextUtil.getLocation(basicInfo
						.getCityCode()));
				titleContentLinear.addView(contentView);
			}

			// The hometown uses the same 0-means-unset rule and the same location lookup as the
			// current city.
			if (0 != basicInfo.getHometownCityCode()) {
				CommonContentView contentView = new CommonContentView(context);
				contentView.setName(localization
						.getLanguage("title_hometown_city"));
				contentView.setContent(TextUtil.getLocation(basicInfo
						.getHometownCityCode()));
				titleContentLinear.addView(contentView);
			}
		}
	}

}
