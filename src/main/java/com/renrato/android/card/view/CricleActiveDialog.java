/*
 * Shows a fixed notice layout in the custom dialog style. Its subimt button only closes the
 * dialog. Construction inflates and wires the layout but does not show it, so the caller calls
 * show().
 */
package com.renrato.android.card.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.renrato.android.R;
import com.renrato.android.util.DialogUitls;

/**
 * 圈子激活提示的对话框
 * 
 *
 */
public class CricleActiveDialog extends Dialog {
    private View dialogLayout;

    /**
     * Initialized after super(...) has run, so getContext() returns the dialog's themed context.
     */
    private LayoutInflater inflater = LayoutInflater.from(getContext());

    public CricleActiveDialog(Context context) {
        super(context, R.style.custom_dialog);
        initDialog();
    }

    private void initDialog() {
        dialogLayout = inflater.inflate(R.layout.circle_active_dialog_layout, null);
        initDialogView();
    }

    private void initDialogView() {
        DialogUitls.setDialogAttrs(getContext(), this);
        setContentView(dialogLayout);
        // The layout must contain the subimt view, or findViewById returns null and this line
        // throws.
        dialogLayout.findViewById(R.id.subimt).setOnClickListener(getCancelClickListener());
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
                dismiss();
            }
        };
        return onCancelClickListener;
    }

}
