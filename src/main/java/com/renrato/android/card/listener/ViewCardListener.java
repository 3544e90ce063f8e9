/*
 * Handles a click on a card view. With a network connection it opens CardEditActivity for the
 * IdentityInfo stored as the clicked view's tag and waits for a result. Without one it only shows
 * a no-network toast. A null activity makes clicks do nothing.
 */
package com.renrato.android.card.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renrato.android.CardEditActivity;
import com.renrato.android.R;
import com.renrato.android.util.WidgetUtil;
import com.renrato.http.NetStatus;
import com.renrato.type.IdentityInfo;

/**
 * 查看名片信息的点击事件
 * 
 *
 */
public class ViewCardListener  implements View.OnClickListener {
    private Activity activity;
    
    public ViewCardListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(activity != null){
            if(!NetStatus.hasNet(activity)){
                WidgetUtil.ToastMessage(activity,activity.getString(R.string.not_net_conction));
            }else {
                // The clicked view must carry an IdentityInfo as its tag, or the cast throws
                // ClassCastException.
                IdentityInfo identityInfo = (IdentityInfo)v.getTag();
                Intent intent = new Intent(activity, CardEditActivity.class);
                intent.putExtra("identity_info", identityInfo);
                activity.startActivityForResult(intent, 11);
            }
        }
    }

    
}
