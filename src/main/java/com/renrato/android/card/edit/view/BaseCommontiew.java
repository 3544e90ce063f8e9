/*
 * Base row view for the card-editing screens. Each row has a checkbox, a name and a content text,
 * and can hold attached profile records. It binds none of its widgets itself: subclasses such as
 * CompanyInfoChildView assign titleContentLinear, check, name and contentEdit in their own
 * initView, and every method here that touches those fields needs that to have run first. Click
 * listeners read the row's tags, the check listener reaches the row through the checkbox tag, and
 * attaching any profile record marks the row as having content.
 */
package com.renrato.android.card.edit.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.card.edit.listener.onChangeCheckListener;
import com.renrato.android.location.Localization;
import com.renrato.type.UserInterestInfo;
import com.renrato.type.UserLearningInfo;
import com.renrato.type.UserPlaceInfo;
import com.renrato.type.UserSkillInfo;
import com.renrato.type.UserWorkInfo;

/**
 * 基本属性信息view
 */
public class BaseCommontiew extends RelativeLayout{
	protected Context context;
	protected Localization localization;
	protected LayoutInflater inflater;
	protected int type;
	protected RelativeLayout titleContentLinear;
	protected CheckBox check;
	protected TextView name;
	protected TextView contentEdit;
	protected boolean isFrist = true;
	protected String titleContent;
	protected onChangeCheckListener onCheckListener;
	private UserLearningInfo userLearningInfo;
	private UserPlaceInfo userPlaceInfo;
	private UserInterestInfo userInterestInfo;
	private UserWorkInfo userWorkInfo;
	private UserSkillInfo userSkillInfo;
	/**
	 * 展示的对应的属性信息名称
	 */
	protected String fieldType;
	/**
	 * 判断在未选中情况下是否有内容存在
	 */
	private boolean isAlearyHasContent = false;
	
	public BaseCommontiew(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseCommontiew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseCommontiew(Context context) {
		super(context);
	}
	
	/**
	 * Stores the position as the plain tag and the record under update_identity_data_id, so one
	 * shared click listener can tell which row and which record was tapped.
	 */
	public <T> void setItemClickListener(OnClickListener clickListener, T learningInfo,
			int position) {
		titleContentLinear.setTag(position);
		titleContentLinear.setTag(R.id.update_identity_data_id, learningInfo);
		titleContentLinear.setOnClickListener(clickListener);
	}
	
	/**
	 * Same as the position overload, but the plain tag is a type string instead of an index.
	 */
	public <T> void setItemClickListener(OnClickListener clickListener, T learningInfo,
			String type) {
		titleContentLinear.setTag(type);
		titleContentLinear.setTag(R.id.update_identity_data_id, learningInfo);
		titleContentLinear.setOnClickListener(clickListener);
	}
	
	public <T> void setItemLongClickListener(OnLongClickListener longClickListener) {
		titleContentLinear.setOnLongClickListener(longClickListener);
	}
	
	protected void setHasContent() {
		isAlearyHasContent = true;
	}
	
	/**
	 * True once any setUser...Info has been called, even with a null record, or when contentEdit
	 * shows non-blank text; text of only spaces counts as empty because of trim.
	 */
	public boolean isHasContent()
	{
		return isAlearyHasContent || !TextUtils.isEmpty(contentEdit.getText().toString().trim());
	}
	
	public int getType() {
		return type;
	}
	
	public String getFieldType() {
		return fieldType;
	}
	
	public CheckBox getCheckBox() {
		return check;
	}
	
	/**
	 * Returns false rather than failing when the subclass bound no checkbox.
	 */
	public boolean isChecked() {
		return check != null ? check.isChecked() : false;
	}
	
	/**
	 * Does not tick the box itself but hands it to the listener's setPerCheckBox, and does nothing
	 * until setCheckListener has registered a listener.
	 */
	public void setChecked() {
		if(onCheckListener != null) onCheckListener.setPerCheckBox(check);
	}
	
	/**
	 * The checkbox is tagged with this row so the shared listener can get from the button it
	 * receives back to the row.
	 */
	public void setCheckListener(onChangeCheckListener onCheckListener) {
		this.onCheckListener = onCheckListener;
		check.setTag(this);
		check.setOnCheckedChangeListener(onCheckListener);
	}

	/**
	 * Each setter below marks the row as having content before storing the record, so isHasContent
	 * turns true even for a null argument.
	 */
	public void setUserLearningInfo(UserLearningInfo userLearningInfo) {
		setHasContent();
		this.userLearningInfo = userLearningInfo;
	}
	
	public UserLearningInfo getUserLearningInfo() {
		return userLearningInfo;
	}
	
	public void setUserPlaceInfo(UserPlaceInfo userPlaceInfo) {
		setHasContent();
		this.userPlaceInfo = userPlaceInfo;
	}
	
	public UserPlaceInfo getUserPlaceInfo() {
		return userPlaceInfo;
	}
	
	public void setUserInterestInfo(UserInterestInfo userInterestInfo) {
		setHasContent();
		this.userInterestInfo = userInterestInfo;
	}
	
	public UserInterestInfo getUserInterestInfo() {
		return userInterestInfo;
	}
	
	public void setUserWorkInfo(UserWorkInfo userWorkInfo) {
		setHasContent();
		this.userWorkInfo = userWorkInfo;
	}
	
	public UserWorkInfo getUserWorkInfo() {
		return userWorkInfo;
	}
	
	public void setUserSkillInfo(UserSkillInfo userSkillInfo) {
		setHasContent();
		this.userSkillInfo = userSkillInfo;
	}
	
	public UserSkillInfo getUserSkillInfo() {
		return userSkillInfo;
	}
}
