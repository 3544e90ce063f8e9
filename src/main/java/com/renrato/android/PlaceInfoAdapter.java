/*
 * Shows UserPlaceInfo entries as rows of name and remarks, recycling row views through a tagged
 * ViewHolder. When editing is on, each row trades its arrow for a delete button. A tap on that
 * button sends DELETE_PLACE_INFO with the row position in arg1 to the caller's Handler; the
 * adapter itself never modifies the list.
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

import com.renrato.type.UserPlaceInfo;

import java.util.List;

public class PlaceInfoAdapter extends BaseAdapter {
	
	private class ViewHolder {
        public TextView mTextName = null;
        public TextView mTextRemarks = null;
        public ImageView mImageArrow = null;
        public Button mBtnDelete = null;
    }
	
	private Context mContext = null;
	private List<UserPlaceInfo> mPlaceInfos = null;
	private Handler mHandler = null;
	/**
	 * Checked on every bind, so toggling it affects rows once getView runs for them again.
	 */
	private boolean mIsEditing = false;
	
	PlaceInfoAdapter(Context c, Handler handler, List<UserPlaceInfo> l) {
		mContext = c;
		mHandler = handler;
		mPlaceInfos = l;
	}
	
	@Override
	public int getCount() {
		return mPlaceInfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or beyond size return null instead of reaching List.get.
		if(position >= mPlaceInfos.size()) 
			return null;
		return mPlaceInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		if(view == null) {
			view = View.inflate(mContext, R.layout.place_info_item, null);
			holder = new ViewHolder();
			holder.mTextName = (TextView) view.findViewById(R.id.text_place_info_name);
			holder.mTextRemarks = (TextView) view.findViewById(R.id.text_place_info_remarks);
			holder.mImageArrow = (ImageView) view.findViewById(R.id.image_place_info_arrow);
			holder.mBtnDelete = (Button) view.findViewById(R.id.btn_place_info_delete);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		// Every bind resets both widgets, because convertView may have been laid out for the other
		// mode.
		if(mIsEditing) {
			if(holder.mBtnDelete.getVisibility() != View.VISIBLE) 
				holder.mBtnDelete.setVisibility(View.VISIBLE);
			if(holder.mImageArrow.getVisibility() == View.VISIBLE) 
				holder.mImageArrow.setVisibility(View.GONE);
			// Rebinding a recycled row must overwrite this tag, or a tap would report the row it
			// showed before.
			holder.mBtnDelete.setTag(position);
			holder.mBtnDelete.setOnClickListener(mOnDeleteClickListener);
		}
		else {
			if(holder.mImageArrow.getVisibility() != View.VISIBLE) 
				holder.mImageArrow.setVisibility(View.VISIBLE);
			if(holder.mBtnDelete.getVisibility() == View.VISIBLE) 
				holder.mBtnDelete.setVisibility(View.GONE);
		}
		holder.mTextName.setText(mPlaceInfos.get(position).getName());
		holder.mTextRemarks.setText(mPlaceInfos.get(position).getRemarks());
		return view;
	}
	
	private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Unboxes the position stored in getView; a row at position 0 sends arg1 = 0.
			int index = (Integer)v.getTag();
			Message message = new Message();
			message.what = MessageType.DELETE_PLACE_INFO;
			message.arg1 = index;
			mHandler.sendMessage(message);
		}
	};
	
	public void setIsEditing(boolean isEditing) {
		mIsEditing = isEditing;
	}
}
