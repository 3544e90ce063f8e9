/*
 * Shows an about screen: ensureUi adds a title-bar back action that finishes the activity and
 * fills the about_me text with the localized version string, while getLayout and getActivityTitle
 * give BaseActivity the layout and title.
 */
package com.renrato.android;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrato.android.main.BaseActivity;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.error.BaseException;

public class AboutActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		TextView aboutMe = (TextView)findViewById(R.id.about_me);
		// The localized "mingxinpian_version" text serves as a format pattern, and the app version
		// name fills its placeholder.
		aboutMe.setText(String.format(localization.getLanguage("mingxinpian_version"), ApplicationUtil.getVersionName()));
		
	}// End of ensureUi()
	
	@Override
	protected int getLayout() {
		return R.layout.activity_about;
	}// End of getLayout()

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("about");
	}// End of getActivityTitle()
	
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};// End of onBackClickListener


}
