/*
 * Binds a list of UserSkillInfo entries to rows that show a name and remarks. Each row is switched
 * between a browse look with an arrow and an edit look with a delete button. The list and the
 * Handler come from the caller. Delete taps do not change the list here; they post a message
 * carrying the row position to that Handler, so its owner removes the item and refreshes.
 */
package com.renrato.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrato.type.UserSkillInfo;

import java.util.List;

public class SkillInfoAdapter extends BaseAdapter {

	private Context mContext = null;
	/**
	 * Read on every getView, so a change made through setIsEditing only shows once rows are
	 * rebound, for example after notifyDataSetChanged.
	 */
	private boolean mIsEditing = false;
	private Handler mHandler = null;
	private List<UserSkillInfo> mSkillInfos = null;
	
	SkillInfoAdapter(Context c, Handler h, List<UserSkillInfo> s){
		mContext = c;
		mHandler = h;
		mSkillInfos = s;
	}
	
	@Override
	public int getCount() {
		return mSkillInfos.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null instead of throwing; a negative position still
		// reaches List.get.
		if(position >= mSkillInfos.size())
			return null;
		
		return mSkillInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder = null;
		
		// Rows are recycled: a new row is inflated and its child views are cached in a ViewHolder
		// tag, while a reused row takes that holder back.
		if(convertView == null){
			view = View.inflate(mContext, R.layout.skill_info_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mTextName = (TextView)view.findViewById(R.id.text_skill_info_name);
			viewHolder.mTextRemarks = (TextView)view.findViewById(R.id.text_skill_info_remarks);
			viewHolder.mImageArrow = (ImageView)view.findViewById(R.id.image_skill_info_arrow);
			viewHolder.mBtnDelete = (Button)view.findViewById(R.id.btn_skill_info_delete);
			view.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder)view.getTag();
		}
		
		if(mIsEditing){
			if(viewHolder.mBtnDelete.getVisibility() != View.VISIBLE)
				viewHolder.mBtnDelete.setVisibility(View.VISIBLE);
			
			if(viewHolder.mImageArrow.getVisibility() == View.VISIBLE)
				viewHolder.mImageArrow.setVisibility(View.GONE);
			
			// The position tag is rewritten on each bind because a recycled button may still carry
			// an older row's position.
			viewHolder.mBtnDelete.setTag(position);
			viewHolder.mBtnDelete.setOnClickListener(mOnDeleteClickListener);
		}
		else{
			if(viewHolder.mImageArrow.getVisibility() != View.VISIBLE)
				viewHolder.mImageArrow.setVisibility(View.VISIBLE);
			
			if(viewHolder.mBtnDelete.getVisibility() == View.VISIBLE)
				viewHolder.mBtnDelete.setVisibility(View.GONE);
		}
		
		viewHolder.mTextName.setText(mSkillInfos.get(position).getName());
		viewHolder.mTextRemarks.setText(mSkillInfos.get(position).getRemarks());
		
		return view;
	}
	
	public void setIsEditing(boolean b){
		mIsEditing = b;
	}
	
	private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Posts what 3 with the row index in arg1; the Handler's owner decides what deleting
			// means.
			int position = (Integer)v.getTag();
			Message message = new Message();
			message.what = 3;
			message.arg1 = position;
			mHandler.sendMessage(message);
		}
	};
	
	private class ViewHolder {
		public TextView mTextName = null;
		public TextView mTextRemarks = null;
		public ImageView mImageArrow = null;
		public Button mBtnDelete = null;
	}

}
