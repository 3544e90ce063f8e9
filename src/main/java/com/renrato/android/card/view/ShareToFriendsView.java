/*
 * Shows a share confirmation dialog with the target's picture, its name and a note box, and on
 * confirm passes the trimmed note to one of three callback methods chosen by the share type. The
 * constructor inflates the layout and sets it as content but does not show the dialog.
 * setButtonListener finds the child views, fills them, attaches the listeners and then calls
 * show(), so that call is what makes the dialog appear. noteTextView is assigned there and read
 * later by the confirm listener.
 */
package com.renrato.android.card.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.listener.ShareListener.ShareType;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.DialogUitls;

public class ShareToFriendsView extends Dialog {

    /**
     * Runs after the Dialog constructor has returned, so getContext() already gives the themed
     * context here.
     */
    private LayoutInflater inflater = LayoutInflater.from(getContext());

    /**
     * Set in the constructor, so it is ready before any setButtonListener call, which searches it
     * for each child view.
     */
    private View dialogLayout;
    private EditText noteTextView;
    /**
     * shareDynamic serves ShareType.message, shareCircle serves activity, and shareIndetity serves
     * both otherFriends and own.
     */
    public interface ShareToDialogCallback {
        void shareDynamic(String note);
        void shareCircle(String note);
        void shareIndetity(String note);
    }

    public ShareToFriendsView(Context context) {
        super(context, R.style.custom_dialog);
        initDialogView();
    }
    private void initDialogView() {
        dialogLayout = inflater.inflate(R.layout.course_share_dialog, null);
        DialogUitls.setDialogAttrs(getContext(), this);
        this.setContentView(dialogLayout);
    }

    /**
     * 取消点击的监听
     */
    public View.OnClickListener getCancelClickListener() {
        // Each call builds a new listener that only dismisses the dialog, without hiding the
        // keyboard or calling any callback.
        View.OnClickListener onCancelClickListener = new View.OnClickListener() {

            public void onClick(View v) {
                dismiss();
            }
        };
        return onCancelClickListener;
    }

    /**
     * shareLogo is one of the codes "0" to "4", which pick a fixed image; or null, which picks a
     * default bitmap by share type; or any other string, which goes to the image loader with
     * drawableDefluat for both bitmap arguments. Calling this again on the same dialog rewires the
     * same views and shows it again.
     */
    public void setButtonListener(final ShareType shareType, final String shareName, String shareLogo, final ShareToDialogCallback shareToDialogCallback) {
        ImageView shareLayoutIcon = (ImageView) dialogLayout.findViewById(R.id.share_photo);
        TextView shareNameTv = (TextView) dialogLayout.findViewById(R.id.share_name);
        noteTextView = (EditText) dialogLayout.findViewById(R.id.say_something_edittext);
        Button cancel = (Button) dialogLayout.findViewById(R.id.dialog_share_cancel);
        Button confirm = (Button) dialogLayout.findViewById(R.id.dialog_share_confirm);
        //设置分享的时候图片显示
        if ("0".equals(shareLogo)) {
            shareLayoutIcon.setImageBitmap(MingxinpianApp.drawableDefluat);
        } else if ("1".equals(shareLogo)) {
            shareLayoutIcon.setImageResource(R.drawable.dynamic_item_notification_icon);
        } else if ("2".equals(shareLogo)) {
            shareLayoutIcon.setImageResource(R.drawable.dynamic_item_vote_icon);
        } else if ("3".equals(shareLogo)) {
            shareLayoutIcon.setImageResource(R.drawable.dynamic_item_lottery_icon);
        } else if ("4".equals(shareLogo)) {
            shareLayoutIcon.setImageResource(R.drawable.dynamic_item_lottery_icon);
        } else {
            // With no logo, activity gets circleDefluat, otherFriends and own get identityDefluat,
            // and any other type gets drawableDefluat.
            if(shareLogo == null){
                if(shareType == ShareType.activity){
                    shareLayoutIcon.setImageBitmap(MingxinpianApp.circleDefluat);
                }else if(shareType == ShareType.otherFriends || shareType == ShareType.own){
                    shareLayoutIcon.setImageBitmap(MingxinpianApp.identityDefluat);
                }else{
                    shareLayoutIcon.setImageBitmap(MingxinpianApp.drawableDefluat);
                }
            }else{
                MingxinpianApp.getFinalBitmap().display(shareLayoutIcon, shareLogo, MingxinpianApp.drawableDefluat, MingxinpianApp.drawableDefluat);
            }
        }

        cancel.setOnClickListener(getCancelClickListener());
        shareNameTv.setText(shareName);
        cancel.setOnClickListener(getCancelClickListener());
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard for the note box is hidden before the dialog is dismissed, and the
                // note is read from the same EditText after that.
                CommonUtils.hideInputMethod(ShareToFriendsView.this.getContext(), noteTextView);
                ShareToFriendsView.this.dismiss();
                String shareContent = noteTextView.getText().toString().trim();
                // Any other share type, or a null callback, closes the dialog without calling
                // anything.
                if (shareType == ShareType.message) {
                    if(shareToDialogCallback != null){
                        shareToDialogCallback.shareDynamic(shareContent);
                    }
                }else if(shareType == ShareType.activity){
                    if(shareToDialogCallback != null){
                        shareToDialogCallback.shareCircle(shareContent);
                    }
                }else if(shareType == ShareType.otherFriends || shareType == ShareType.own){
                    if(shareToDialogCallback != null){
                        shareToDialogCallback.shareIndetity(shareContent);
                    }
                }
            }
        });

        show();
    }
}
