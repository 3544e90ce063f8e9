/*
 * Binds a list of UserInterestInfo records to list rows that show name and remarks, reusing row
 * views through a ViewHolder stored in each view's tag. An editing flag switches every bound row
 * between an arrow and a delete button. A delete tap only posts message 4 with the row position to
 * the owner's handler, which does the removal. setIsEditing just sets the flag, so rows change
 * only when they are next bound.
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

import com.renrato.type.UserInterestInfo;

import java.util.List;

public class InterestInfoAdapter extends BaseAdapter
{
    
    private Context mContext;
    private Handler mHandler;
    /**
     * Kept by reference, so changes the owner makes to this list show up the next time rows are
     * bound.
     */
    private List<UserInterestInfo>  mInterestInfos;
    private boolean                 mIsEditing      = false;
    
    InterestInfoAdapter(Context c, Handler handler, List<UserInterestInfo> info) 
    {
        mContext = c;
        mHandler = handler;
        mInterestInfos = info;
    }
    
    @Override
    public int getCount() 
    {
        return mInterestInfos.size();
    }

    @Override
    public Object getItem(int position) 
    {
    	// Positions at or past the end give null instead of throwing.
    	if (position >= mInterestInfos.size()) {
    		return null;
    	} else {
    		
    		return  mInterestInfos.get(position);
    	}
    }

    @Override
    public long getItemId(int position) 
    {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View v = null;
        ViewHolder viewHolder = null;

        // A new row is inflated and its four child views are cached in a ViewHolder; a recycled
        // row reads the holder back from its tag.
        if (convertView == null) 
        {
            v = View.inflate(mContext, R.layout.interest_info_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mTextName = (TextView) v.findViewById(R.id.text_interest_info_name);
            viewHolder.mTextRemarks = (TextView) v.findViewById(R.id.text_interest_info_remarks);
            viewHolder.mImageArrow = (ImageView) v.findViewById(R.id.image_interest_info_arrow);
            viewHolder.mBtnDelete = (Button) v.findViewById(R.id.btn_interest_info_delete);
            v.setTag(viewHolder);
        } 
        else 
        {
            v = convertView;
            viewHolder = (ViewHolder) v.getTag();
        }
        
        // Visibility is set in both branches because a recycled row may come from the other mode.
        if (mIsEditing) 
        {
            if(viewHolder.mBtnDelete.getVisibility() != android.view.View.VISIBLE){
                viewHolder.mBtnDelete.setVisibility(Button.VISIBLE);
            }
            if(viewHolder.mImageArrow.getVisibility() == android.view.View.VISIBLE){
                viewHolder.mImageArrow.setVisibility(ImageView.GONE);
            }
            // The button is re-tagged on each bind, since a recycled row may now show a different
            // position. The one shared listener reads this tag.
            viewHolder.mBtnDelete.setTag(Integer.valueOf(position));
            viewHolder.mBtnDelete.setOnClickListener(mOnDeleteClickListener);
        }
        else
        {
            if(viewHolder.mImageArrow.getVisibility() != android.view.View.VISIBLE){
                viewHolder.mImageArrow.setVisibility(ImageView.VISIBLE);
            }
            if(viewHolder.mBtnDelete.getVisibility() == android.view.View.VISIBLE){
                viewHolder.mBtnDelete.setVisibility(Button.GONE);
            }
        }
        
        viewHolder.mTextName.setText(mInterestInfos.get(position).getName());
        viewHolder.mTextRemarks.setText(mInterestInfos.get(position).getRemarks());

        return v;
    }

    public void setIsEditing(boolean isEditing) 
    {
        mIsEditing = isEditing;
    }
    
    private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener() 
    {
        
        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
            Message message = new Message();
            message.what = 4;
            // arg1 carries the tapped position; 4 in what is the value the owner's handler must
            // test for.
            message.arg1 = position;
            mHandler.sendMessage(message);
        }
    };
    
    private class ViewHolder 
    {
        public TextView     mTextName       = null;
        public TextView     mTextRemarks    = null;
        public ImageView    mImageArrow     = null;
        public Button       mBtnDelete      = null;
    }
    
}
