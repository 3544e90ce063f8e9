/*
 * Lists the given ScenenTypeInfo entries in a custom-styled dialog through DemidAdapter. The
 * adapter receives the activity, this dialog and the list view. Building the dialog also sizes the
 * list and shows the dialog, but only when the list of types is non-empty.
 */
package com.renrato.android.card.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renrato.android.R;
import com.renrato.android.card.adapter.DemidAdapter;
import com.renrato.android.util.DensityUtil;
import com.renrato.android.util.DialogUitls;
import com.renrato.type.ScenenTypeInfo;

import java.util.List;

/**
 * 创建名片的对话框
 * 
 *
 */
public class CreateCardDialog extends Dialog {
    private View dialogLayout;

    private Activity context;  
    
    /**
     * Field initializers run after super(...), so getContext() already returns the themed dialog
     * context here.
     */
    private LayoutInflater inflater = LayoutInflater.from(getContext());

    private ListView ceateCardListView;
    
    private List<ScenenTypeInfo> scenenTypes;
    
    /**
     * scenenTypes must not be null, since isEmpty() is called on it during construction.
     */
    public CreateCardDialog(Activity context,List<ScenenTypeInfo> scenenTypes) {
        super(context, R.style.custom_dialog);
        this.scenenTypes = scenenTypes;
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
        DemidAdapter demidAdapter = new DemidAdapter(context,this,ceateCardListView,scenenTypes);
        ceateCardListView.setAdapter(demidAdapter);
        // Four or more rows get a fixed 240 dp height, so the list scrolls; e.g. 6 rows give a 240
        // dp list, while 2 rows size to their content.
        if(ceateCardListView.getCount() >= 4){
            ceateCardListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 240)));
        }else{
            ceateCardListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // An empty list leaves the dialog built but not shown.
        if(!scenenTypes.isEmpty()){
            show();
        }
        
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
