/*
 * A bottom popup menu over a tinted backdrop. The add-friends, collect-only and add-contact
 * buttons share the caller's itemsOnClick, which receives the clicked button. Share closes the
 * popup and hands its button, tagged with the IdentityInfo, to ShareListener. Cancel, or a release
 * above the menu panel, only closes it. setButtonGone and setButtonVisible switch between the two
 * button sets the caller needs.
 */
package com.renrato.android.card.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.type.IdentityInfo;

public class SelectPicPopupWindow extends PopupWindow {
    private Button btn_cancel;

    private Button addFriends;
    
    private Button nolyCollect;
    
    private Button addContact;

    private Button shareIdentity;
    
    private View mMenuView;

    /**
     * shareListener must not be null if the share button can be clicked, since it is called
     * without a check.
     */
    public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick,final ShareListener shareListener,final IdentityInfo identityInfo) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.alert_dialog, null);
        addFriends = (Button)mMenuView.findViewById(R.id.add_friends_and_collect);
        nolyCollect = (Button)mMenuView.findViewById(R.id.noly_collect);
        addContact = (Button)mMenuView.findViewById(R.id.add_contact);
        btn_cancel = (Button)mMenuView.findViewById(R.id.btn_cancel);
        shareIdentity = (Button)mMenuView.findViewById(R.id.share_identity);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addFriends.setOnClickListener(itemsOnClick);
        nolyCollect.setOnClickListener(itemsOnClick);
        addContact.setOnClickListener(itemsOnClick);
        // The card travels on the view: share(v) receives this button with identityInfo as its
        // tag.
        shareIdentity.setTag(identityInfo);
        shareIdentity.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
                shareListener.share(v);
            }
        });
        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable, the popup receives key events such as back.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);
        // 点击弹出层以外的区域时关闭
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The panel's top within the menu view marks the menu's edge. For example, with a
                // top of 400 px, a release at y = 120 closes the popup but one at y = 450 does
                // not. Every touch is consumed.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int)event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

    }
    
    /**
     * Removes the add-friends option and relabels the collect-only button with the localized
     * "delete" text.
     */
    public void setButtonGone(){
        addFriends.setVisibility(View.GONE);
        nolyCollect.setText(MingxinpianApp.getLocalization().getLanguage("delete"));
    }
    
    /**
     * Shows the add-friends button and hides the collect-only button.
     */
    public void setButtonVisible(){
        addFriends.setVisibility(View.VISIBLE);
        nolyCollect.setVisibility(View.GONE);
    }

}
