/*
 * Defines one editable row with a checkbox, a label and a text field, built from the
 * edit_name_child layout; its shared state (original text, type, checkbox) is held in the base
 * class. setContent stores the original text before showing it, and the text watcher checks the
 * row whenever the trimmed text differs from that stored original. When a click listener is
 * attached, the field stops taking focus and typing, and carries this row as its tag so the
 * listener can find the row.
 */
package com.renrato.android.card.edit.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;

public class EditNameChildView extends BaseCommontiew {

	public EditNameChildView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public EditNameChildView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public EditNameChildView(Context context) {
		super(context);
		initView(context);
	}

	public void initView(Context context) {
		this.context = context;
		localization = MingxinpianApp.getLocalization();
		inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.edit_name_child, null);
		titleContentLinear = (RelativeLayout) view
				.findViewById(R.id.show_name_child_backgroup);
		check = (CheckBox) view.findViewById(R.id.show_name_child_check);
		name = (TextView) view.findViewById(R.id.show_name_child_name);
		contentEdit = (EditText) view.findViewById(R.id.show_name_child_content);
		contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// on first focus, move the cursor to the end of the text
				if(hasFocus && isFrist){
					// Puts the cursor after the last character the first time the field gains
					// focus. Clearing isFrist keeps later focus changes from moving the cursor the
					// user placed.
					Selection.setSelection((Spannable) contentEdit.getText(),contentEdit.getText().length() );
					isFrist = false;
				}
			}
		});
		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The edited text is trimmed but the stored original is not. Example: an original
				// of " abc" gives "abc", which does not equal " abc", so loading it already checks
				// the row.
				String currentContent = s.toString().trim();
				if (!currentContent.equals(titleContent)) {
					// Only checks the row; changing the text back to the original does not uncheck
					// it.
					setChecked();
				}
			}
		}); 
		addView(view);
	}

	public void setContent(String titleName, String content, int type) {
		this.type = type;
		// titleContent is set before setText because setText fires the watcher, which compares
		// against it. The reverse order would compare against the previous value and could check
		// the row on load.
		this.titleContent = content;
		this.name.setText(titleName);
		this.contentEdit.setText(content);
	}

	public void setContent(String titleName, String content, String fieldType) {
		this.fieldType = fieldType;
		this.titleContent = content;
		this.name.setText(titleName);
		this.contentEdit.setText(content);
	}

	/**
	 * Making the field non-focusable turns taps into clicks, and the tag lets a shared listener
	 * reach this row. The Activity argument is not used.
	 */
	public void setOnClickListener(Activity actvity, OnClickListener listener) {
		setEditNotFoucuseble();
		this.contentEdit.setTag(this);
		this.contentEdit.setOnClickListener(listener);
	}

	public void setOnLongClickListener(Activity actvity,
			OnLongClickListener listener) {
		// Like setOnClickListener, this makes the field non-focusable, but it sets no tag.
		setEditNotFoucuseble();
		this.contentEdit.setOnLongClickListener(listener);
	}

	public void setEditNotFoucuseble() {
		this.contentEdit.setClickable(true);
		this.contentEdit.setFocusable(false);
	}

	public String getContent() {
		return contentEdit.getText().toString().trim();
	}

	/**
	 * titleContent is left unchanged, so text that differs from the stored original checks the row
	 * through the watcher.
	 */
	public void setContent(String content) {
		this.contentEdit.setText(content);
	}
}
