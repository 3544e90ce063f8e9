/*
 * Builds a full-width popup menu of circle actions whose buttons depend on the viewer's role, and
 * hands each choice to a CircleSettingListener. The constructor inflates the layout, looks up the
 * buttons, then picks visibility, text and click handlers from the ContactType. It tags the share
 * and QR buttons with the CircleEntity, and sets the window to be focusable, animated and on a
 * translucent background. Every action handler dismisses the popup before calling the listener. A
 * touch released above pop_layout also dismisses it.
 */
package com.renrato.android.group.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.group.bean.CircleEntity;

/**
 * 实现一个ContextMenu,自定义选择提示框
 */
public class CircleSettingPopupWindow extends PopupWindow {

    /**
     * outCircle hides the edit and manage buttons. inCircle hides edit and relabels manage as
     * exit. ManagerCircle shows edit and relabels manage as delete.
     */
    public enum ContactType {
        outCircle, inCircle, ManagerCircle
    }

    private Button btn_cancel;
    private Button editCircleInfo, managerCircleInfo, shareCircleInfo,mQrCircleInfo;

    private View mMenuView;

    public CircleSettingPopupWindow(final Activity context,
            ContactType contactType, final CircleSettingListener circleListener,
            CircleEntity circleEntity) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.circle_alert_dialog, null);
        editCircleInfo = (Button) mMenuView
                .findViewById(R.id.edit_circle_info);
        managerCircleInfo = (Button) mMenuView
                .findViewById(R.id.manager_circle_info);
        shareCircleInfo = (Button) mMenuView
                .findViewById(R.id.share_circle_info);
        mQrCircleInfo = (Button) mMenuView
                .findViewById(R.id.circle_info_qr);
        btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
        // Shown by default here; of the three roles, only the outCircle branch hides it again.
        managerCircleInfo.setVisibility(View.VISIBLE);

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 销毁弹出框
                dismiss();
            }
        });
        // The edit button reports through manager(), not a separate edit callback.
        editCircleInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 销毁弹出框

                dismiss();

                // A null listener is allowed; the popup still closes and nothing else happens.
                if (circleListener != null) {
                    circleListener.manager();
                }
            }

        });

        // If contactType is null, no branch runs, so the manage button stays visible with its
        // layout text and gets no click handler.
        if (contactType == ContactType.outCircle) {

            editCircleInfo.setVisibility(View.GONE);
            managerCircleInfo.setVisibility(View.GONE);

        } else if (contactType == ContactType.inCircle) {
            // 将修改圈子的ui设置不显示
            editCircleInfo.setVisibility(View.GONE);
            // 退出圈子按钮
            managerCircleInfo.setText(MingxinpianApp.getLocalization()
                    .getLanguage("circle_setting_exit"));
            managerCircleInfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 销毁弹出框

                    dismiss();

                    if (circleListener != null) {
                        circleListener.exit();
                    }

                }

            });

        } else if (contactType == ContactType.ManagerCircle) {
            editCircleInfo.setVisibility(View.VISIBLE);
            managerCircleInfo.setText(MingxinpianApp.getLocalization()
                    .getLanguage("circle_setting_delete"));
            // 删除圈子按钮
            managerCircleInfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 销毁弹出框

                    dismiss();

                    if (circleListener != null) {
                        circleListener.delete();
                    }

                }

            });
        }

        // The entity rides on the button's tag so the listener can read it back from the View
        // passed to share(v).
        shareCircleInfo.setTag(circleEntity);
        shareCircleInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 销毁弹出框

                dismiss();

                if (circleListener != null) {
                    circleListener.share(v);
                }

            }

        });
        
        // qrCode() receives no arguments, so this tag is not handed to the listener.
        mQrCircleInfo.setTag(circleEntity);
        mQrCircleInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 销毁弹出框

                dismiss();

                if (circleListener != null) {
                    circleListener.qrCode();
                }

            }

        });

        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimBottom);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // pop_layout's top and event.getY() are both in mMenuView's coordinates. With a
                // top of 300, a release at y=120 falls in the translucent strip above the menu and
                // closes it.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the content view, including ones below
                // the menu top.
                return true;
            }
        });

    }

    /**
     * Every callback runs only after dismiss() has been called from the matching button handler.
     */
    public interface CircleSettingListener {

        public void manager();

        public void exit();

        public void delete();

        public void qrCode();

        public void share(View v);

    }

}
