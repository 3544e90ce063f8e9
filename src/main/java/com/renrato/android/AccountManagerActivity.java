/*
 * Shows the account screen, whose single button opens a change-password dialog. The dialog
 * requires both fields to hold text and the old password to match the one stored by
 * PreferencesUtil before it posts the change to the CHANGE_PASSWORD URL, and a "success" reply
 * replaces the stored password. A checkbox in the dialog toggles whether both fields show their
 * text. ensureUi must have found the button before onCreate attaches its listener, and the back
 * action finishes the activity.
 */
package com.renrato.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class AccountManagerActivity extends BaseActivity {
	private Button mEditPassButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mEditPassButton is only assigned in ensureUi, so this line relies on ensureUi having run
		// inside super.onCreate; otherwise it throws NullPointerException.
		mEditPassButton.setOnClickListener(onEditPasswordClickListener);
	}
	
	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		mEditPassButton = (Button)findViewById(R.id.btn_edit_password);
	}// End of ensureUi()
	
	@Override
	protected int getLayout() {
		return R.layout.activity_account_manager;
	}// End of getLayout()

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("account_manager");
	}// End of getActivityTitle()
	
	private View.OnClickListener onEditPasswordClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LayoutInflater factory = LayoutInflater.from(AccountManagerActivity.this);
			// Inflated with no parent, because the view is handed to the AlertDialog through
			// setView.
			final View textEntryView = factory.inflate(R.layout.dialog, null);
			final EditText oldPass=(EditText)textEntryView.findViewById(R.id.old_pass);
			final EditText newPass=(EditText)textEntryView.findViewById(R.id.new_pass);
			final CheckBox viewpassBox=(CheckBox)textEntryView.findViewById(R.id.view_pass);
			
			
			viewpassBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Checked shows plain text and unchecked restores password masking; after
					// either change the cursor is put after the trimmed text of each non-empty
					// field, so editing continues at the end.
					if (isChecked) {
						oldPass.setInputType(InputType.TYPE_CLASS_TEXT);
						newPass.setInputType(InputType.TYPE_CLASS_TEXT);
						
						String oldString=oldPass.getText().toString().trim();
						String newString=newPass.getText().toString().trim();
						if (!TextUtils.isEmpty(oldString)) {
							oldPass.setSelection(oldString.length());
						}
						if (!TextUtils.isEmpty(newString)) {
							newPass.setSelection(newString.length());
						}
					}else {
						oldPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						newPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						
						String oldString=oldPass.getText().toString().trim();
						String newString=newPass.getText().toString().trim();
						if (!TextUtils.isEmpty(oldString)) {
							oldPass.setSelection(oldString.length());
						}
						if (!TextUtils.isEmpty(newString)) {
							newPass.setSelection(newString.length());
						}
						
					}
					
				}
			});
			
			new AlertDialog.Builder(AccountManagerActivity.this)
			.setTitle(R.string.edit_password)
			.setView(textEntryView)
			.setPositiveButton(localization.getLanguage("save"), 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String oldpasssString=oldPass.getText().toString().trim();
					final String newpasssString=newPass.getText().toString().trim();
					// Both trimmed fields must be non-empty and the old one must equal the stored
					// password before anything is sent.
					if (!TextUtils.isEmpty(oldpasssString)&&
							!TextUtils.isEmpty(newpasssString)&&oldpasssString.equals(PreferencesUtil.getPassword())) {
						AjaxParams params=new AjaxParams();
						params.put("password", newpasssString);
						params.put("old_password", oldpasssString);
						// onFailure only delegates to BaseTask; onSuccess parses the reply as JSON
						// and acts on its "msg" field.
						BaseHttpExcutor newExcutor=new BaseHttpExcutor(new BaseTask(){
							@Override
							public void onFailure(String strMsg,
									ProgressDialog progressDialog) {
								super.onFailure(strMsg, progressDialog);
							}

							@Override
							public void onSuccess(String result,
									ProgressDialog progressDialog)
									throws BaseException {
								super.onSuccess(result, progressDialog);
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(result);
									String msg= jsonObject.getString("msg");
									// The local password is replaced only when msg is exactly
									// "success"; any other msg is shown as a toast, and a missing
									// msg or an unparsable reply is only printed.
									if ("success".equals(msg)) {
										PreferencesUtil.setPassword(newpasssString);
										WidgetUtil.ToastMessage(AccountManagerActivity.this, localization.getLanguage("pass_edit_ok"));
									}else {
										WidgetUtil.ToastMessage(AccountManagerActivity.this, msg);
									}
								
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						},localization.getLanguage("processing"),null,true);
						// Posts password (the new value) and old_password (the old value) as form
						// parameters.
						newExcutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.CHANGE_PASSWORD), params);

					}else {
						// Failure messages: both fields filled but a wrong old password gives
						// invalid_old_pass, and an empty field gives invalid_login_password. For
						// example, old "abc" matching the stored "abc" with an empty new field
						// ends here with invalid_login_password.
						if (!TextUtils.isEmpty(oldpasssString)&&!TextUtils.isEmpty(newpasssString)&&!oldpasssString.equals(PreferencesUtil.getPassword())) {
							WidgetUtil.ToastMessage(AccountManagerActivity.this, localization.getLanguage("invalid_old_pass"));
						}else {
							WidgetUtil.ToastMessage(AccountManagerActivity.this, localization.getLanguage("invalid_login_password"));
						}
					}
				}
			})
			.setNegativeButton(localization.getLanguage("cancel"), null)
			.create()
			.show();
		}
	};// End of onEditPasswordClickListener
	
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};// End of onBackClickListener

}
