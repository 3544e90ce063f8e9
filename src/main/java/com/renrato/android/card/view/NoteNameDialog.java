/*
 * A text-entry dialog with a title, a prefilled field, and cancel and confirm buttons. The
 * constructor only inflates the layout and applies the dialog style. setButtonListener must then
 * be called: it finds the field, wires both buttons, shows the dialog and, 200 ms later through
 * the handler, focuses the field and opens the keyboard. Confirm hides the keyboard, dismisses the
 * dialog and hands the trimmed text to the callback. It does so either always or only when the
 * text differs from the starting content.
 */
package com.renrato.android.card.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.DialogUitls;

/**
 * 重命名的对话框
 * 
 *
 */
public class NoteNameDialog extends Dialog {
    private Context context;

    private View dialogLayout;

    /**
     * Null until setButtonListener runs. The cancel listener and the handler both use it, so they
     * must not run before then.
     */
    private EditText noteTextView;

    private LayoutInflater inflater;

    private ComfrimCallBack callBack;

    /**
     * Message 1 is the delayed focus request posted by setButtonListener. Other codes are ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 1:
                    noteTextView.requestFocus();
                    CommonUtils.showInputStream(context, noteTextView);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 接收回调
     * 
     *
     */
    public interface ComfrimCallBack {
        public void comfrim(String textViewStr);
    }

    public NoteNameDialog(Context context) {
        super(context, R.style.custom_dialog);
        this.context = context;
        inflater = LayoutInflater.from(getContext());
        initDialogView();

    }

    private void initDialogView() {
        dialogLayout = inflater.inflate(R.layout.note_name_dialog, null);
        DialogUitls.setDialogAttrs(getContext(), this);
        setContentView(dialogLayout);
    }

    /**
     * 取消
     * 
     * @return
     */
    public View.OnClickListener getCancelClickListener() {
        View.OnClickListener onCancelClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonUtils.hideInputMethod(context, noteTextView);
                dismiss();
            }
        };
        return onCancelClickListener;
    }

    public void setButtonListener(String title, final String content, final ComfrimCallBack mCallBack) {
        setButtonListener(title, content, mCallBack, false);
    }

    /**
     * With isAddFriends true, confirm always reports the text. With false, only changed text is
     * reported; e.g. content "Tom" and input " Tom " trims to "Tom", so nothing is sent.
     */
    public void setButtonListener(String title, final String content, final ComfrimCallBack mCallBack,
            final boolean isAddFriends) {
        callBack = mCallBack;
        TextView titleView = (TextView)dialogLayout.findViewById(R.id.note_name_textview);
        Button cancel = (Button)dialogLayout.findViewById(R.id.dialog_notename_cancel);
        cancel.setOnClickListener(getCancelClickListener());
        noteTextView = ((EditText)dialogLayout.findViewById(R.id.note_information_textview));
        Button confirm = (Button)dialogLayout.findViewById(R.id.dialog_notename_confirm);

        // A null title keeps the title text from the layout.
        if (title != null) {
            titleView.setText(title);
        }
        noteTextView.setText(content);
        Selection.setSelection(noteTextView.getText(), noteTextView.getText().length());
        cancel.setOnClickListener(getCancelClickListener());
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CommonUtils.hideInputMethod(context, noteTextView);
                // The dialog is dismissed before the callback, so the callback runs with the
                // dialog already closed.
                dismiss();
                String result = noteTextView.getText().toString().trim();
                if (isAddFriends) {
                    if (callBack != null) {
                        callBack.comfrim(result);
                    }
                } else if (!result.equals(content)) {
                    if (callBack != null) {
                        callBack.comfrim(result);
                    }
                }
            }
        });
        this.show();
        // Focus and the keyboard are requested 200 ms after show(), through message 1.
        handler.sendEmptyMessageDelayed(1, 200);
    }
}
