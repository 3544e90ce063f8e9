/*
 * Backs a GridView that holds at most one video for a post being composed: its single slot shows
 * either the chosen video's thumbnail with a delete icon or a placeholder that runs the caller's
 * click listener. The list passed in is kept by reference and changed in place by addVideo and
 * deleteImage, which first recycle the stored thumbnail and then report the new state to
 * selectListener. The column count comes from the screen width, and every data change resets the
 * grid's height to fit its rows.
 */
package com.renrato.android.dynamic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.StaticFeild;
import com.renrato.android.dynamic.bean.VideoInfo;
import com.renrato.android.util.DensityUtil;
import com.renrato.android.util.ResourceUtil;

import java.util.List;

public class VideoAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<VideoInfo> videoLists = null;
	private View.OnClickListener clickListener;
	private GridView gridView;
	/**
	 * Must be set before initHeight runs, because initHeight divides by it.
	 */
	private int columCount = 0;
	private ImageDeleteListener imageDeleteListener;
	private ImageAdapter.SelectListener selectListener;
	
	public VideoAdapter(Context context, 
			List<VideoInfo> videoLists, GridView gridView, View.OnClickListener clickListener, 
			ImageAdapter.SelectListener selectListener) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.videoLists = videoLists;
		this.gridView = gridView;
		this.clickListener = clickListener;
		this.imageDeleteListener = new ImageDeleteListener();
		this.selectListener = selectListener;
		// setNumColums runs first so that columCount is computed before initHeight divides by it.
		setNumColums();
		initHeight();
	}
	
	public void addVideo(VideoInfo videoEntity) {
		if(null != videoLists) {
			// Clearing before adding keeps the list at one entry, so after each add its size is 1
			// and the check below passes.
			release();
			videoLists.add(videoEntity);
			if(null != this.selectListener && videoLists.size() == 1) {
				this.selectListener.selectContent(false, false);
			}
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Recycles the thumbnail of the first entry only and then empties the list, which is enough
	 * because addVideo never lets the list grow past one entry. Does nothing on an empty list.
	 */
	private void release() {
		if(!videoLists.isEmpty()) {
			VideoInfo videoEntity = videoLists.get(0);
			if(null != videoEntity) {
				Bitmap bitmap = videoEntity.getBitmap();
				if(bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			videoLists.clear();
			System.gc();
		}
	}

	/**
	 * The argument is not read: the single stored video is released whatever is passed, so the
	 * listener below always sees an empty list.
	 */
	public void deleteImage(VideoInfo videoEntity) {
		if(null != videoLists) {
			release();
			if(null != this.selectListener && videoLists.isEmpty()) {
				this.selectListener.selectContent(false, true);
			}
			notifyDataSetChanged();
		}
	}
	
	public void setNumColums() {
		int width = StaticFeild.width - DensityUtil.dip2px(context, 10);
		// Appending ".0" and parsing turns the 86dp pixel size into a float for the division
		// below. Example: with a width of 720, 10dp = 20 px and 86dp = 172 px, width becomes 700,
		// and 700 / 172.0 = 4.07, which floors to 4 columns.
		float value = Float.parseFloat(DensityUtil.dip2px(context, 86) + ".0");
		columCount = (int) Math.floor(width / value);
		gridView.setNumColumns(columCount);
	}
	
	/**
	 * Each data change also resizes the grid so that its fixed height matches the row count.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		initHeight();
	}
	
	/**
	 * Works out rows as a ceiling division of items by columns, then sets 86dp of height per row.
	 * Example: getCount() 1 with 4 columns gives 1 % 4 = 1, so 1 / 4 + 1 = 1 row and a height of
	 * 86dp.
	 */
	private void initHeight() {
		int lenght = 0;
		int rania = getCount() % columCount;
		if(rania == 0) {
			lenght = getCount() / columCount;
		} else {
			lenght = getCount() / columCount + 1;
		}
		gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				DensityUtil.dip2px(context, 86) * lenght));
	}

	// A single slot: either the chosen video or the placeholder for adding one
	@Override
	public int getCount() {
		return videoLists != null ? 1 : 0 ;
	}

	@Override
	public VideoInfo getItem(int position) {
		// Positions past the end of the list return null, which getView draws as the add
		// placeholder; with an empty list, the one slot is that placeholder.
		return position < videoLists.size() ? videoLists.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null) {
			// A recycled convertView is reused as it is, so each branch below resets the
			// visibilities and the delete listener that it may carry over.
			view = inflater.inflate(R.layout.dynamic_add_photo_layout, null);
		}
		ImageView addPhotoView = (ImageView) view.findViewById(R.id.add_photo_graph);
		ImageView deleteIcon = (ImageView) view.findViewById(R.id.add_photo_delete_icon);
		RelativeLayout addPhotoNulllayout = (RelativeLayout) view.findViewById(R.id.add_photo_null_layout);
		TextView addPhotoTitle = (TextView) view.findViewById(R.id.add_photo_title);
		addPhotoTitle.setText(ResourceUtil.getString(R.string.dynmic_send_video));
		VideoInfo videoEntity = getItem(position);
		if(videoEntity != null) {
			addPhotoNulllayout.setVisibility(View.GONE);
			addPhotoView.setVisibility(View.VISIBLE);
			deleteIcon.setVisibility(View.VISIBLE);
			// The tag carries the entry to ImageDeleteListener, which passes it to deleteImage.
			deleteIcon.setTag(videoEntity);
			deleteIcon.setOnClickListener(imageDeleteListener);
			addPhotoView.setImageBitmap(videoEntity.getBitmap());
		} else {
			addPhotoView.setVisibility(View.GONE);
			addPhotoNulllayout.setVisibility(View.VISIBLE);
			deleteIcon.setVisibility(View.GONE);
			deleteIcon.setOnClickListener(null);
			// With getCount() fixed at 1, position 0 is the last slot, so the placeholder always
			// gets clickListener.
			if(position == getCount() - 1) {
				addPhotoView.setImageResource(R.drawable.dynamic_back_circle);
				addPhotoNulllayout.setOnClickListener(clickListener);
			}
		}
		return view;
	}
	
	public class ImageDeleteListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			deleteImage((VideoInfo) v.getTag());
		}
		
	}

}
