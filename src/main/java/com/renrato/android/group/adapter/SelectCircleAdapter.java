/*
 * Lists circles for selection using the shared card row holder. Each row shows the circle's logo
 * and name, hides the card type, and shows a selection box only for select methods other than
 * single, share and sendDynamic. The row's info item carries the circle and its selection box as
 * tags for the click listener the caller supplies.
 */
package com.renrato.android.group.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.group.activity.SelectCollectIdentity;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.group.listener.SelectIndetityListener;
import com.renrato.android.widget.CardViewHolder;

import java.util.List;

/**
 * 
 * 圈子信息 adapter
 */
public class SelectCircleAdapter extends BaseAdapter {
	private List<CircleEntity> allCircleDatas;
	private Context context;
	private SelectCollectIdentity.SelectMethod selectMethod;
	private SelectIndetityListener selectOnclickListener ;
	
	public SelectCircleAdapter(Context context, List<CircleEntity> allCircleDatas,SelectIndetityListener selectOnclickListener,SelectCollectIdentity.SelectMethod invokeWay) {
		super();
		this.allCircleDatas = allCircleDatas;
		this.context = context;
		this.selectMethod = invokeWay;
		this.selectOnclickListener = selectOnclickListener;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		return allCircleDatas == null ? 0 : allCircleDatas.size();
	}

	@Override
	public CircleEntity getItem(int position) {
		return allCircleDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CardViewHolder cardViewHolder;
		if (convertView == null) {
			cardViewHolder = new CardViewHolder(context);
			convertView = cardViewHolder.view;
		} else {
			// A recycled row is expected to hold its CardViewHolder as its tag; any other tag
			// makes this cast throw.
			cardViewHolder = (CardViewHolder) convertView.getTag();
		}
		CircleEntity circleEntity = getItem(position);
		MingxinpianApp.getFinalBitmap().display(cardViewHolder.logo, circleEntity.getLogo(), MingxinpianApp.circleDefluat, MingxinpianApp.circleDefluat);
        // The mode is fixed at construction, so every row in this adapter gets the same box
        // visibility.
        if(selectMethod== SelectCollectIdentity.SelectMethod.single){
        	cardViewHolder.selectIdentity.setVisibility(View.GONE);
        }else if(selectMethod == SelectCollectIdentity.SelectMethod.share){//分享不显示单选框
        	cardViewHolder.selectIdentity.setVisibility(View.GONE);
        }else if(selectMethod == SelectCollectIdentity.SelectMethod.sendDynamic){
        	cardViewHolder.selectIdentity.setVisibility(View.GONE);
        }else{
        	cardViewHolder.selectIdentity.setVisibility(View.VISIBLE);
        }
        cardViewHolder.userNameTextView.setText(circleEntity.getNatural_name());
		cardViewHolder.cardTypeTextView.setVisibility(View.GONE);
		// The listener gets the box view under select_identity_id and the CircleEntity as the
		// plain tag, so it can reach both from the clicked item.
		cardViewHolder.identityInfoItem.setTag(R.id.select_identity_id,cardViewHolder.selectIdentity);
		cardViewHolder.identityInfoItem.setTag(circleEntity);
		cardViewHolder.identityInfoItem.setOnClickListener(selectOnclickListener);
		return convertView;
	}

}
