/*
 * Opens the card view for the CircleUserInfoBean held as the tapped view's default tag, passing
 * the circle name and id stored under two keyed tags.
 */
package com.renrato.android.group.listener;

import android.app.Activity;
import android.view.View;

import com.renrato.android.CardViewActivity;
import com.renrato.android.R;
import com.renrato.android.group.bean.CircleUserInfoBean;

public class ViewShowCardListener implements View.OnClickListener{

    private Activity context;

    private ViewShowCardListener(Activity context){
        this.context=context;
    }

    public static ViewShowCardListener getInstance(Activity context){
        return new ViewShowCardListener(context);
    }

    @Override
    public void onClick(View v) {
        // The default tag must be a CircleUserInfoBean; the keyed tags may be null and are passed
        // through unchanged.
        CircleUserInfoBean entity=(CircleUserInfoBean)v.getTag();

        String circleName=(String)v.getTag(R.id.circle_name_dynamic_id);
        String circleId=(String)v.getTag(R.id.circle_id_dynamic_id);

        CardViewActivity.startCardViewActivity(context, entity.getIdentityId(), false ,null,circleName,circleId);
    }
}
