/*
 * Binds circle members for the manage-circle screen, where each row shows an avatar, a display
 * name, a role, an on-site sign-in marker and one summary line chosen by tagType. For Work,
 * Interest, BasicInfo or Skill, the summary is built from the member's matching profile data. When
 * that yields nothing, or for any other tagType, the member's about-me text is used instead, and
 * setAbout hides the line when the text is empty. Each row carries the member, the activity, the
 * circle name and the circle id as tags for the click and long-click listeners. One Calendar and
 * one date format are reused across all rows, and the current year is fixed at construction.
 */
package com.renrato.android.group.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.group.activity.ManagerCircleActivity;
import com.renrato.android.group.bean.CircleUserInfoBean;
import com.renrato.android.group.listener.CircleMamberRemoveLongClickListener;
import com.renrato.android.group.listener.ViewShowCardListener;
import com.renrato.android.util.TextUtil;
import com.renrato.type.UserBasicInfo;
import com.renrato.type.UserInterestInfo;
import com.renrato.type.UserSkillInfo;
import com.renrato.type.UserWorkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 获取圈子成员的适配器
 */
public class CircleMemberAdapter extends BaseAdapter{

	private ManagerCircleActivity context;
	
	private LayoutInflater inflater;
	
	private List<CircleUserInfoBean> circleUserInfoBeanLists;
	
	private CircleMamberRemoveLongClickListener circleMamberRemoveLongClickListener;
	
	private ViewShowCardListener viewShowCardListener;
	
	private String mCircleName;
	
	private boolean isEdit;
	
	private String circleId;
	
	private String tagType;
	
	private Calendar calendar;
	
	private int currentYear;
	
	private SimpleDateFormat simpleDateFormat;
	
	/**
	 * Age calculations compare against the year at construction, not the year at bind time.
	 */
	public CircleMemberAdapter(ManagerCircleActivity context,String circleId,String circleName,String tagType,List<CircleUserInfoBean> circleUserInfoBeanLists,CircleMamberRemoveLongClickListener circleMamberRemoveLongClickListener) {
		this.context = context;
		mCircleName = circleName;
		this.circleId = circleId;
		this.tagType = tagType;
		inflater =LayoutInflater.from(context);
		this.circleUserInfoBeanLists = circleUserInfoBeanLists;
		this.circleMamberRemoveLongClickListener = circleMamberRemoveLongClickListener;
		viewShowCardListener = ViewShowCardListener.getInstance(context);
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		currentYear = calendar.get(Calendar.YEAR);
		simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd");
		
	}
	
	/**
	 * Only rows bound after this call get the new long-click listener; rows already on screen keep
	 * the old one until they are bound again.
	 */
	public void setCircleMemberRomveLongClickListener(CircleMamberRemoveLongClickListener circleMamberRemoveLongClickListener) {
		this.circleMamberRemoveLongClickListener = circleMamberRemoveLongClickListener;
	}

	@Override
	public int getCount() {
		return circleUserInfoBeanLists!=null?circleUserInfoBeanLists.size():0;
	}

	@Override
	public CircleUserInfoBean getItem(int position) {
		return circleUserInfoBeanLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertiew, ViewGroup parent) {
		if(null==convertiew){
			convertiew = inflater.inflate(R.layout.manager_member_item_layout, null);
		}
		RelativeLayout memberLayout = (RelativeLayout) convertiew.findViewById(R.id.manager_member_item_id);
		ImageView groupAvantarView = (ImageView) convertiew.findViewById(R.id.group_avantar_view);
		TextView circleNameView = (TextView) convertiew.findViewById(R.id.circle_name);
		TextView circleRoleView = (TextView) convertiew.findViewById(R.id.circle_role);
		TextView aboutView = (TextView) convertiew.findViewById(R.id.circle_type);
		RelativeLayout signInstatusLayout = (RelativeLayout) convertiew.findViewById(R.id.circle_sign_in_status_layout);
		ImageView signInstatusView = (ImageView) convertiew.findViewById(R.id.circle_sign_in_status);
		
		CircleUserInfoBean circleUserInfoBean = getItem(position);
		
		MingxinpianApp.getFinalBitmap().display(groupAvantarView, circleUserInfoBean.getMyLogo(), MingxinpianApp.identityDefluat,MingxinpianApp.identityDefluat);
		
		circleNameView.setText(circleUserInfoBean.getDisplayName());
		String role = circleUserInfoBean.getRole();
		// A null role becomes empty text so that a recycled row does not keep the previous
		// member's role.
		if(role == null){
			circleRoleView.setText("");
		}else{
			circleRoleView.setText(role);
		}
		
		// Only an atSite value of 1 shows the sign-in marker; 0 or any other value hides it.
		if(circleUserInfoBean.getAtSite() ==1 ){
			signInstatusLayout.setVisibility(View.VISIBLE);
		}else {
			signInstatusLayout.setVisibility(View.GONE);
		}
		
		if("Work".equals(tagType)){
			List<UserWorkInfo> userWorkList = circleUserInfoBean.getUserInfo().getWork();
			if(userWorkList!=null&&!userWorkList.isEmpty()){
				// Only the first work entry is used. For example, company A with position B gives
				// "A B", a company or position on its own is shown alone, and when both are empty
				// the about-me text is used.
				UserWorkInfo userWorkInfo = userWorkList.get(0);
				String company = userWorkInfo.getCompanyName();
				String posittion = userWorkInfo.getPositionName();
				if(!TextUtils.isEmpty(company)) {
					if(!TextUtils.isEmpty(posittion)) {
						setAbout(aboutView,company+" "+posittion);
					}else {
						setAbout(aboutView,company);
					}
				}else if(!TextUtils.isEmpty(posittion)) {
					setAbout(aboutView,posittion);
				}else {
					setAbout(aboutView,circleUserInfoBean.getAboutMe());
				}
				
			}else {
				setAbout(aboutView,circleUserInfoBean.getAboutMe());
			}
		}else if("Interest".equals(tagType)){
			List<UserInterestInfo> interestList = circleUserInfoBean.getUserInfo().getInterest();
			if(interestList!=null&&!interestList.isEmpty()){
				StringBuffer userInterestBuf = new StringBuffer();
				// Names are joined by single spaces with no leading space, so reading and chess
				// give "reading chess".
				for(int j =0;j<interestList.size();j++) {
					UserInterestInfo userInterestInfo = interestList.get(j);
					if(j!=0) {
						userInterestBuf.append(" ");
					}
					userInterestBuf.append(userInterestInfo.getName());
				}
				String userInterest =userInterestBuf.toString();
				if(!TextUtils.isEmpty(userInterest)) {
					setAbout(aboutView,userInterest);
				}else {
					setAbout(aboutView,circleUserInfoBean.getAboutMe());
				}
			}else {
				setAbout(aboutView,circleUserInfoBean.getAboutMe());
			}
		}else if("BasicInfo".equals(tagType)){
			UserBasicInfo userBasicInfo = circleUserInfoBean.getUserInfo().getBasicInfo();
			if(userBasicInfo!=null){
				String city = TextUtil.getMemberrLocation(userBasicInfo.getCityCode());
				String birthday = userBasicInfo.getBirthday();
				int sex = userBasicInfo.getSex();
				String basicInfo= "";
				// For example, city X, a birth year 30 below the current one and sex 1 give "X 30岁
				// " followed by the male string; with no birthday, the age part is left out.
				if(TextUtils.isEmpty(birthday)) {//为空
					basicInfo = (TextUtils.isEmpty(city)?"":city+" ")+getSexName(sex);
				}else {//不为空
					basicInfo = (TextUtils.isEmpty(city)?"":city+" ")+getAge(birthday)+"岁"+" "+getSexName(sex);
				}
				// An unknown sex with no city and no birthday leaves an empty string here, so the
				// about-me text is shown instead.
				if(!TextUtils.isEmpty(basicInfo.trim())) {
					setAbout(aboutView,basicInfo);
				}else {
					setAbout(aboutView,circleUserInfoBean.getAboutMe());
				}
			}else {
				setAbout(aboutView,circleUserInfoBean.getAboutMe());
			}
		}else if("Skill".equals(tagType)){
			List<UserSkillInfo> skillList  = circleUserInfoBean.getUserInfo().getSkill();
			if(skillList!=null&&!skillList.isEmpty()){
				StringBuffer userSkillBuf = new StringBuffer();
				// This builds the same space-joined form as interests, using skill names.
				for(int j =0;j<skillList.size();j++) {
					UserSkillInfo userSkillInfo = skillList.get(j);
					if(j!=0) {
						userSkillBuf.append(" ");
					}
					userSkillBuf.append(userSkillInfo.getName());
				}
				String userSkill =userSkillBuf.toString();
				if(!TextUtils.isEmpty(userSkill.toString())) {
					setAbout(aboutView,userSkill.toString());
				}else {
					setAbout(aboutView,circleUserInfoBean.getAboutMe());
				}
			}else {
				setAbout(aboutView,circleUserInfoBean.getAboutMe());
			}
		}else {
			setAbout(aboutView,circleUserInfoBean.getAboutMe());
		}
		// The tags are rewritten on every bind so the listeners read the member shown now, not one
		// from an earlier use of this recycled row.
		memberLayout.setTag(circleUserInfoBean);
		memberLayout.setTag(R.id.circle_member_context_id, context);
		memberLayout.setTag(R.id.circle_name_dynamic_id, mCircleName);
		memberLayout.setTag(R.id.circle_id_dynamic_id, circleId);
		memberLayout.setOnClickListener(viewShowCardListener);
		memberLayout.setOnLongClickListener(circleMamberRemoveLongClickListener);
		
		return convertiew;
	}
	
	/**
	 * 设置aboutview
	 * 
	 * @param aboutView
	 * @param about
	 */
	private void setAbout(TextView aboutView,String about) {
		
		// Empty or null text hides the line entirely rather than leaving a blank row.
		if(TextUtils.isEmpty(about)) {
			aboutView.setVisibility(View.GONE);
		}else {
			aboutView.setVisibility(View.VISIBLE);
			aboutView.setText(about);
		}
	}
	
	/**
	 * 获取性别
	 * 
	 * @param sex
	 * @return
	 */
	private String getSexName(int sex) {
		String sexName = "";
		// 0 maps to the female string, 1 to the male string, and any other value to an empty
		// string.
		switch (sex) {
		case 0: // 女
			sexName = context.getString(R.string.female);
			break;
		case 1: // 男
			sexName = context.getString(R.string.male);
			break;
		default:
			break;

		}
		return sexName;
	}
	
	/**
	 * 根据生日计算年龄
	 * 
	 * @param strDateOfBirth
	 * @return
	 */
	public int getAge(String strDateOfBirth) {
		// The age is the difference of calendar years only, so a birth year 30 below currentYear
		// gives 30. A string that does not match yyyy-MM-dd makes parse throw, and 0 is returned.
		int age = 0;
		try {
			Date date = simpleDateFormat.parse(strDateOfBirth);
			// This overwrites the shared calendar's time, but currentYear is unaffected because it
			// was read at construction.
			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			age = currentYear - year;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return age;
	}
}
