/*
 * Shows the work entries in a list, one row each, with a year range, company, industry and
 * position. setIsEditing switches rows between a browse arrow and a delete button. The adapter
 * stores the caller's list itself and never changes it. Instead, a delete tap sends message what 2
 * with the row position in arg1 to the handler given to the constructor.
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

import com.renrato.type.UserWorkInfo;

import java.util.List;

public class WorkInfoAdapter extends BaseAdapter {
    private List<UserWorkInfo> mWorkInfos;
    private Context mContext;
    /**
     * Read only in getView, so changing it affects rows only when they are next bound.
     */
    private boolean mIsEditing = false;
    private Handler mHandler;

    WorkInfoAdapter(Context c, Handler handler, List<UserWorkInfo> infos) {
        mContext = c;
        mHandler = handler;
        mWorkInfos = infos;
    }

    @Override
    public int getCount() {
        return mWorkInfos.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing. Negative positions still
        // reach get.
        return position >= mWorkInfos.size() ? null : mWorkInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so positions are the only way rows are told apart.
        return 0;
    }

    
    private class ViewHolder {
        public TextView mTextYear = null;
        public TextView mTextCompany = null;
        public TextView mTextIndustry = null;
        public TextView mTextPosition = null;
        public ImageView mImageArrow = null;
        public Button mBtnDelete = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        // New rows are inflated and their views cached in a ViewHolder tag. Recycled rows reuse
        // that cache instead of repeating findViewById.
        if (convertView == null) {
            view = View.inflate(mContext, R.layout.work_info_item, null);
            holder = new ViewHolder();
            holder.mTextYear = (TextView) view.findViewById(R.id.text_work_info_year);
            holder.mTextCompany = (TextView) view.findViewById(R.id.text_work_info_company);
            holder.mTextIndustry = (TextView) view.findViewById(R.id.text_work_info_industry);
            holder.mTextPosition = (TextView) view.findViewById(R.id.text_work_info_position);
            holder.mImageArrow = (ImageView) view.findViewById(R.id.image_work_info_arrow);
            holder.mBtnDelete = (Button) view.findViewById(R.id.btn_work_info_delete);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        if (mIsEditing) {
            if (holder.mBtnDelete.getVisibility() != View.VISIBLE) {
                holder.mBtnDelete.setVisibility(View.VISIBLE);
            }
            if (holder.mImageArrow.getVisibility() == View.VISIBLE) {
                holder.mImageArrow.setVisibility(View.GONE);
            }
            // The position is stored on the button at every bind because a recycled row can show a
            // different entry. The shared listener reads it back on click.
            holder.mBtnDelete.setTag(position);
            holder.mBtnDelete.setOnClickListener(mOnDeleteClickListener);
        } else {
            if (holder.mImageArrow.getVisibility() != View.VISIBLE) {
                holder.mImageArrow.setVisibility(View.VISIBLE);
            }
            if (holder.mBtnDelete.getVisibility() == View.VISIBLE) {
                holder.mBtnDelete.setVisibility(View.GONE);
            }
        }

        String year;
        // For example, start "2010" with end "0" gives "2010 - " followed by the so-far string.
        // Start null with end "2015" gives "? -2015". An entry saved by WorkDetailActivity has
        // start "0" and end "0", so it shows "0 - " followed by the so-far string.
        if (mWorkInfos.get(position).getStartDate() ==  null){
            year = "? -";
        }else{
            year = mWorkInfos.get(position).getStartDate() + " - ";
        }

        if (mWorkInfos.get(position).getEndDate() ==  null || mWorkInfos.get(position).getEndDate().equals("0")){
            year += mContext.getString(R.string.so_far);
        }else{
            year += mWorkInfos.get(position).getEndDate();
        }
        holder.mTextYear.setText(year);
        holder.mTextCompany.setText(mWorkInfos.get(position).getCompanyName());
        holder.mTextIndustry.setText(mWorkInfos.get(position).getIndustryName());
        holder.mTextPosition.setText(mWorkInfos.get(position).getPositionName());

        return view;
    }

    public void setIsEditing(boolean b) {
        mIsEditing = b;
    }

    private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the Integer set in getView, and it is unboxed here to the row
            // position.
            int index = (Integer) v.getTag();
            Message message = new Message();
            message.what = 2;
            message.arg1 = index;
            mHandler.sendMessage(message);
        }
    };

}
