/*
 * Shows the card-editing entries in the create_card_dialog layout through EditInfoAdapter. The
 * adapter receives the activity, this dialog and the list view. The list height is set from the
 * adapter's row count. Unlike the create dialog, this one shows itself unconditionally as soon as
 * it is constructed.
 */
package com.renrato.android.card.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renrato.android.R;
import com.renrato.android.card.adapter.EditInfoAdapter;
import com.renrato.android.util.DensityUtil;
import com.renrato.android.util.DialogUitls;

/**
 * 编辑名片的对话框
 * 
 *
 */
public class EditCardDialog extends Dialog {
    private View dialogLayout;

    private Activity context;  
    
    /**
     * Initialized after super(...) has run, so getContext() already returns the themed dialog
     * context.
     */
    private LayoutInflater inflater = LayoutInflater.from(getContext());

    private ListView ceateCardListView;
    
    /**
     * Construction also shows the dialog, so callers do not call show() themselves.
     */
    public EditCardDialog(Activity context) {
        super(context, R.style.custom_dialog);
        this.context = context;
        initDialog();
    }

    private void initDialog() {
        dialogLayout = inflater.inflate(R.layout.create_card_dialog, null);
        initDialogView();
    }

    private void initDialogView() {
        DialogUitls.setDialogAttrs(getContext(), this);
        setContentView(dialogLayout);
        ceateCardListView = (ListView)dialogLayout.findViewById(R.id.card_card_list);
        EditInfoAdapter demidAdapter = new EditInfoAdapter(context,this,ceateCardListView);
        ceateCardListView.setAdapter(demidAdapter);
        // The row count is read after the adapter is set. For example, 5 rows give a fixed 240 dp
        // scrolling list, and 3 rows size to their content.
        if(ceateCardListView.getCount() >= 4){
            ceateCardListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 240)));
        }else{
            ceateCardListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        show();
    }

    /**
     * 取消
     * 
     * @return
     */
    public View.OnClickListener getCancelClickListener() {
        // Each call makes a new listener that only dismisses this dialog. The caller attaches it
        // to a view.
        View.OnClickListener onCancelClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        return onCancelClickListener;
    }

}
