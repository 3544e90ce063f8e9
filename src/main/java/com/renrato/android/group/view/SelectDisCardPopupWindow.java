/*
 * Shows a full-width popup with two scan choices and a cancel button. Both choices dismiss the
 * popup, then start CaptureTwoDissmissActivity with the normal capture type and a null third
 * argument. The code button passes false as the last argument and the card button passes true, so
 * that flag is the only difference between them. A touch released above pop_layout also dismisses
 * the window.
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
import com.zxing.capture.CaptureTwoDissmissActivity;

/**
 * 实现一个ContextMenu,自定义选择提示框
 */
public class SelectDisCardPopupWindow extends PopupWindow {

    private Button btn_cancel;
    private Button disCodeBt, disCardBt;

    private View mMenuView;

    public SelectDisCardPopupWindow(final Activity context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.circle_select_dis_card_layout,
                null);
        disCodeBt = (Button) mMenuView.findViewById(R.id.circle_dis_code);
        disCardBt = (Button) mMenuView.findViewById(R.id.circle_dis_card);
        btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 销毁弹出框
                dismiss();
            }
        });
        disCodeBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 销毁弹出框
                dismiss();
                // Passes false as the final flag; the card button below passes true.
                CaptureTwoDissmissActivity.startActivity(context, CaptureTwoDissmissActivity.CaptureType.normal, null,false);
            }

        });

        disCardBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 销毁弹出框
                dismiss();
                
                // Same call as the code button, but with the final flag set to true.
                CaptureTwoDissmissActivity.startActivity(context, CaptureTwoDissmissActivity.CaptureType.normal, null, true);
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

                // A release at a y value smaller than the menu's top (for example 50 against a top
                // of 200) lies outside the choices and closes the popup.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

    }

}
