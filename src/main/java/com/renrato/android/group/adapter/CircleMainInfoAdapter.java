/*
 * Backs a list of circles in which each row shows the logo, the name, a new-circle badge, member
 * and message counts, and buttons for a code view and for sharing. getView attaches the
 * CircleEntity and related values to each clickable view as tags and points the view at a shared
 * listener, so each listener works out what to open from the clicked view alone. The member,
 * dynamic and code listeners come from getInstance, while the share and info listeners are
 * supplied by the caller.
 */
package com.renrato.android.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.android.card.listener.ToDemissCodeListener;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.group.listener.CircleDynamicListener;
import com.renrato.android.group.listener.CircleInfoListener;
import com.renrato.android.group.listener.CircleMemberListener;
import com.renrato.android.util.ResourceUtil;

import java.util.List;

public class CircleMainInfoAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	
	private Context context;
	
	private List<CircleEntity> circleLists;
	
	private ShareListener shareListener;
	
	private ToDemissCodeListener toDemissCodeListener;
	
	private CircleInfoListener circleInfoListener;
	
	private CircleMemberListener circleMemberListener;
	
	private CircleDynamicListener circleDynamicListener;
	
	/**
	 * The list is kept by reference, so changes the caller makes to it show up after
	 * notifyDataSetChanged.
	 */
	public CircleMainInfoAdapter(Context context,List<CircleEntity> circleLists,ShareListener shareListener,CircleInfoListener circleInfoListener) {
		inflater =LayoutInflater.from(context);
		this.circleLists = circleLists;
		this.shareListener = shareListener;
		toDemissCodeListener = ToDemissCodeListener.getInstance();
		this.circleInfoListener = circleInfoListener;
		circleMemberListener = CircleMemberListener.getInstance();
		circleDynamicListener = CircleDynamicListener.getInstance();
		
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, but getItem has no such guard.
		return circleLists!=null?circleLists.size():0;
	}

	@Override
	public CircleEntity getItem(int position) {
		return circleLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No holder is used, so the child views are looked up again on every bind, whether the row
		// is new or recycled.
		if(null==convertView){
			convertView = inflater.inflate(R.layout.circle_main_item_layout, null);
		}
		ImageView avantarView = (ImageView) convertView.findViewById(R.id.user_icon);
		ImageView newIconView = (ImageView) convertView.findViewById(R.id.new_icon_view);
		CircleEntity circleEntity = getItem(position);
		// Both branches are needed because a recycled row may still show the badge left from an
		// earlier circle.
		if(circleEntity.isNewCircle()){
			newIconView.setVisibility(View.VISIBLE);
		}else{
			newIconView.setVisibility(View.GONE);
		}
		MingxinpianApp.getFinalBitmap().display(avantarView,circleEntity.getLogo(), MingxinpianApp.circleDefluat, MingxinpianApp.circleDefluat);
		ImageView twoDimensionCodeView = (ImageView) convertView.findViewById(R.id.two_dimension_code);
		ImageView shareView = (ImageView) convertView.findViewById(R.id.share_icon);
		RelativeLayout circleNumberLayout = (RelativeLayout) convertView.findViewById(R.id.circle_user_count_layout);
		TextView circleNumberContent = (TextView) convertView.findViewById(R.id.circle_user_count_content);
		RelativeLayout messageLayout = (RelativeLayout) convertView.findViewById(R.id.circle_message_layout);
		TextView messageNumberContent = (TextView) convertView.findViewById(R.id.circle_message_content);
		TextView circlename = (TextView) convertView.findViewById(R.id.user_name);
		// Both counts go through the same format resource, one with the user count as its argument
		// and one with the speak count.
		circleNumberContent.setText(String.format(ResourceUtil.getString(R.string.circle_main_item_message_content),circleEntity.getNow_users()));
		messageNumberContent.setText(String.format(ResourceUtil.getString(R.string.circle_main_item_message_content),circleEntity.getNow_speaks()));
		// The plain tag holds the id as a String, and keyed tags add the type tag, creator
		// identity, role and name; the same id is also stored as an Integer under
		// circle_message_item_id.
		circleNumberLayout.setTag(String.valueOf(circleEntity.getId()));
		circleNumberLayout.setTag(R.id.circle_type_id,circleEntity.getMemberInfoTag());
		circleNumberLayout.setTag(R.id.circle_create_identity_id,circleEntity.getCreatorIdentityId());
		circleNumberLayout.setTag(R.id.circle_main_role_id, circleEntity.getRole());
		circleNumberLayout.setTag(R.id.circle_name_dynamic_id, circleEntity.getNatural_name());
		circleNumberLayout.setOnClickListener(circleMemberListener);
		circleNumberLayout.setTag(R.id.circle_message_item_id, Integer.valueOf(circleEntity.getId()));
		// The message row carries the id as an Integer, plus a fixed value of 1 under
		// circle_name_dynamic_id, for the dynamic listener.
		messageLayout.setTag(Integer.valueOf(circleEntity.getId()));
		messageLayout.setTag(R.id.circle_name_dynamic_id,Integer.valueOf(1));
		messageLayout.setOnClickListener(circleDynamicListener);
		circlename.setText(circleEntity.getNatural_name());
		circlename.setTag(circleEntity);
		circlename.setOnClickListener(circleInfoListener);
		avantarView.setTag(circleEntity);
		avantarView.setOnClickListener(circleInfoListener);
		twoDimensionCodeView.setTag(circleEntity);
		twoDimensionCodeView.setOnClickListener(toDemissCodeListener);
		shareView.setTag(circleEntity);
		// The row position travels with the entity so the share listener knows which item was
		// tapped.
		shareView.setTag(R.id.my_card_adapter_share_position, Integer.valueOf(position));
		shareView.setOnClickListener(shareListener);
		return convertView;
	}

}
