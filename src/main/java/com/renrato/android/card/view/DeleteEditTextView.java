/*
 * Wraps four EditText fields (normal, password, email, phone) and one shared delete button in a
 * single view. inputType picks the one field that is shown and that the content, hint and delete
 * methods act on. All four fields share one text watcher and one focus listener. These show the
 * delete button while text is present and pass non-empty text to an optional InputEndCallBack. The
 * delete button clears the active field, which then hides the button through the watcher.
 */
package com.renrato.android.card.view;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.renrato.android.R;

/**
 * 带删除按钮的editTextView
 * 
 *
 */
public class DeleteEditTextView extends RelativeLayout {

    private View searchView;
    private EditText email_edittext;
    private EditText phone_number_edittext;
    private EditText password_edittext;
    private EditText search_edittext;
    private RelativeLayout deleteLayout;
    
    /**
     * Null until setInputType is called. Every branch on it treats null like normal, so the normal
     * field is used.
     */
    private InputType inputType;
    
    private InputEndCallBack inputBackCall;

    /**
     * Shared by all four fields, so edits in any of them, hidden ones included, drive the single
     * delete button.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            int length = s.length();
            // The callback fires only for non-empty text. Clearing a field, e.g. through the
            // delete button, hides the button without calling it.
            if (length > 0) {
                setDeleteShow(true);
                if(inputBackCall != null){
                    inputBackCall.endContent(s);
                }
            } else {
                setDeleteShow(false);
            }
        }
    };

    /**
     * Only gaining focus is handled; losing focus leaves the button as it was. The field checked
     * is chosen by inputType, not by the view v.
     */
    private OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if(inputType == InputType.phone){
                    if (phone_number_edittext.getText().length() > 0) {
                        setDeleteShow(true);
                    } else {
                        setDeleteShow(false);
                    }
                }else if(inputType == InputType.email){
                    if (email_edittext.getText().length() > 0) {
                        setDeleteShow(true);
                    } else {
                        setDeleteShow(false);
                    }
                }else if(inputType == InputType.password){
                    if (password_edittext.getText().length() > 0) {
                        setDeleteShow(true);
                    } else {
                        setDeleteShow(false);
                    }
                }else{
                    if (search_edittext.getText().length() > 0){
                        setDeleteShow(true);
                    }else{
                        setDeleteShow(false);
                    }
                }
            }
        }
    };

    /**
     * Selects which inner field is visible and used. normal maps to the normal_edit_view field.
     */
    public enum InputType {
        normal, password, email, phone;
    }

    /**
     * Receives the Editable passed to afterTextChanged after each change that leaves the text
     * non-empty.
     */
    public interface InputEndCallBack{
        public void endContent(Editable contentStr);
    }
    
    public DeleteEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public DeleteEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DeleteEditTextView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * The view is inflated with no parent, so the layout root's own layout params are dropped and
     * addView gives it default ones.
     */
    private void initView(Context context) {
        searchView = LayoutInflater.from(context).inflate(R.layout.common_delete_edit, null);
        search_edittext = (EditText)searchView.findViewById(R.id.normal_edit_view);
        password_edittext = (EditText)searchView.findViewById(R.id.password_edit_view);
        phone_number_edittext = (EditText)searchView.findViewById(R.id.phone_edit_view);
        email_edittext = (EditText)searchView.findViewById(R.id.email_edit_view);
        deleteLayout = (RelativeLayout)searchView.findViewById(R.id.delete_relative);
        search_edittext.setOnFocusChangeListener(onFocusChangeListener);
        search_edittext.addTextChangedListener(textWatcher);

        password_edittext.setOnFocusChangeListener(onFocusChangeListener);
        password_edittext.addTextChangedListener(textWatcher);

        phone_number_edittext.setOnFocusChangeListener(onFocusChangeListener);
        phone_number_edittext.addTextChangedListener(textWatcher);

        email_edittext.setOnFocusChangeListener(onFocusChangeListener);
        email_edittext.addTextChangedListener(textWatcher);

        // Clears only the field chosen by inputType. The resulting empty text makes the watcher
        // hide the button.
        deleteLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(inputType == InputType.phone){
                    phone_number_edittext.setText("");
                }else if(inputType == InputType.email){
                    email_edittext.setText("");
                }else if(inputType == InputType.password){
                    password_edittext.setText("");
                }else{
                    search_edittext.setText("");
                }
            }
        });
        // The button starts hidden, whatever visibility the layout declares.
        deleteLayout.setVisibility(View.GONE);
        this.addView(searchView);
        
    }

    


    public InputEndCallBack getInputBackCall() {
        return inputBackCall;
    }

    public void setInputBackCall(InputEndCallBack inputBackCall) {
        this.inputBackCall = inputBackCall;
    }

    /**
     * Returns the trimmed text of the active field; e.g. "  abc " gives "abc".
     */
    public String getStrContent(){
        String contentStr = "";
        if(inputType == InputType.phone){
            contentStr = phone_number_edittext.getText().toString().trim();
        }else if(inputType == InputType.email){
            contentStr = email_edittext.getText().toString().trim();
        }else if(inputType == InputType.password){
            contentStr = password_edittext.getText().toString().trim();
        }else{
            contentStr = search_edittext.getText().toString().trim();
        }
        
        return contentStr;
    }
    
    /**
     * setText runs the shared watcher, so a non-empty value also shows the delete button and calls
     * the callback. The cursor is then moved to the end of the text.
     */
    public void setStrContent(String contentStr){
        
        if(inputType == InputType.phone){
            phone_number_edittext.setText(contentStr);
            Selection.setSelection(phone_number_edittext.getText(), phone_number_edittext.length());
        }else if(inputType == InputType.email){
            email_edittext.setText(contentStr);
            Selection.setSelection(email_edittext.getText(), email_edittext.length());
        }else if(inputType == InputType.password){
            password_edittext.setText(contentStr);
            Selection.setSelection(password_edittext.getText(), password_edittext.length());
        }else{
            search_edittext.setText(contentStr);
            Selection.setSelection(search_edittext.getText(), search_edittext.length());
        }
        
    }
    
    public void setStrHint(String hint){
        if(inputType == InputType.phone){
            phone_number_edittext.setHint(hint);
        }else if(inputType == InputType.email){
            email_edittext.setHint(hint);
        }else if(inputType == InputType.password){
            password_edittext.setHint(hint);
        }else{
            search_edittext.setHint(hint);
        }
    }
    
    /**
     * Call this before the content, hint or delete methods, which all route on inputType. Exactly
     * one of the four fields is left visible.
     */
    public void setInputType(InputType type) {
        this.inputType = type;
        if (type == InputType.phone) {
            search_edittext.setVisibility(View.GONE);
            password_edittext.setVisibility(View.GONE);
            email_edittext.setVisibility(View.GONE);
            phone_number_edittext.setVisibility(View.VISIBLE);
        } else if (type == InputType.email) {
            search_edittext.setVisibility(View.GONE);
            password_edittext.setVisibility(View.GONE);
            email_edittext.setVisibility(View.VISIBLE);
            phone_number_edittext.setVisibility(View.GONE);
        } else if (type == InputType.password) {
            search_edittext.setVisibility(View.GONE);
            password_edittext.setVisibility(View.VISIBLE);
            email_edittext.setVisibility(View.GONE);
            phone_number_edittext.setVisibility(View.GONE);
        } else {
            search_edittext.setVisibility(View.VISIBLE);
            password_edittext.setVisibility(View.GONE);
            email_edittext.setVisibility(View.GONE);
            phone_number_edittext.setVisibility(View.GONE);
        }
    }

    /**
     * Visibility changes only when it differs from the request. A button that is INVISIBLE rather
     * than GONE counts as hidden and becomes VISIBLE on true.
     */
    public void setDeleteShow(boolean isShow) {
        if (deleteLayout.getVisibility() == View.VISIBLE) {
            if (!isShow)
                deleteLayout.setVisibility(View.GONE);
        } else {
            if (isShow)
                deleteLayout.setVisibility(View.VISIBLE);
        }
    }
}
