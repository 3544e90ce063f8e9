/*
 * Binds UserLearningInfo entries to rows of school type, year and name, recycling row views
 * through a ViewHolder stored in each view's tag. In edit mode each row shows a delete button in
 * place of its arrow. A tap on that button posts DELETE_LEARN_INFO with the row position to the
 * Handler passed in. The adapter itself only reads the list.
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

import com.renrato.type.UserLearningInfo;

import java.util.List;

public class LearnInfoAdapter extends BaseAdapter {
	
	/**
	 * Holds a row's child views so a recycled row needs no findViewById lookups.
	 */
	private class ViewHolder {
        public TextView mTextType = null;
        public TextView mTextYear = null;
        public TextView mTextName = null;
        public ImageView mImageArrow = null;
        public Button mBtnDelete = null;
    }
	
	private Context mContext = null;
	private List<UserLearningInfo> mLearningInfos = null;
	private Handler mHandler = null;
	/**
	 * Read only in getView, so after setIsEditing the rows change when they are next bound, for
	 * example after notifyDataSetChanged.
	 */
	private boolean mIsEditing = false;
	
	LearnInfoAdapter(Context c, Handler handler, List<UserLearningInfo> l) {
		mContext = c;
		mHandler = handler;
		mLearningInfos = l;
	}
	
	@Override
	public int getCount() {
		return mLearningInfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Only positions past the end give null.
		if(position >= mLearningInfos.size()) 
			return null;
		return mLearningInfos.get(position);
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
			view = View.inflate(mContext, R.layout.learn_info_item, null);
			holder = new ViewHolder();
			holder.mTextType = (TextView) view.findViewById(R.id.text_learn_info_type);
			holder.mTextYear = (TextView) view.findViewById(R.id.text_learn_info_year);
			holder.mTextName = (TextView) view.findViewById(R.id.text_learn_info_name);
			holder.mImageArrow = (ImageView) view.findViewById(R.id.image_learn_info_arrow);
			holder.mBtnDelete = (Button) view.findViewById(R.id.btn_learn_info_delete);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		// Each branch sets both widgets because a recycled row may have been laid out in the other
		// mode. The visibility checks only skip calls that would change nothing.
		if(mIsEditing) {
			if(holder.mBtnDelete.getVisibility() != View.VISIBLE) 
				holder.mBtnDelete.setVisibility(View.VISIBLE);
			if(holder.mImageArrow.getVisibility() == View.VISIBLE) 
				holder.mImageArrow.setVisibility(View.GONE);
			// Must be rewritten on every bind, since a recycled button still carries the position
			// of the row it showed before.
			holder.mBtnDelete.setTag(position);
			holder.mBtnDelete.setOnClickListener(mOnDeleteClickListener);
		}
		else {
			if(holder.mImageArrow.getVisibility() != View.VISIBLE) 
				holder.mImageArrow.setVisibility(View.VISIBLE);
			if(holder.mBtnDelete.getVisibility() == View.VISIBLE) 
				holder.mBtnDelete.setVisibility(View.GONE);
		}
		holder.mTextType.setText(mLearningInfos.get(position).getSchoolType());
		holder.mTextYear.setText(mLearningInfos.get(position).getSchoolInYear());
		holder.mTextName.setText(mLearningInfos.get(position).getSchoolName());
		return view;
	}
	
	private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads back the position tagged in getView, for example 2 for the third row, and
			// sends it as arg1.
			int index = (Integer)v.getTag();
			Message message = new Message();
			message.what = MessageType.DELETE_LEARN_INFO;
			message.arg1 = index;
			mHandler.sendMessage(message);
		}
	};
	
	public void setIsEditing(boolean isEditing) {
		mIsEditing = isEditing;
	}

}
