/*
 * Backs a GridView of picked photos followed by an add cell. getCount reports one extra slot until
 * nine bitmaps are held, and that slot's null item is drawn as a placeholder wired to the caller's
 * click listener. The column count is computed once in the constructor, and the grid's height is
 * reset after every data change so all rows fit without scrolling. Adding the first image or
 * removing the last one is reported through SelectListener, and deleting an image also recycles
 * its bitmap.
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
import com.renrato.android.dynamic.activity.PreviewPicActivity;
import com.renrato.android.dynamic.listener.PreviewListener;
import com.renrato.android.util.DensityUtil;
import com.renrato.android.util.ResourceUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 图片上传
 * 
 */
public class ImageAdapter extends BaseAdapter {

	/**
	 * It is called with (true, false) when the list goes from empty to one image, and with (true,
	 * true) when it becomes empty again.
	 */
	public interface SelectListener {

		void selectContent(boolean enabled, boolean noImage);

	}

	private LayoutInflater inflater;
	private List<Bitmap> imageBitmaps = null;
	private Context context;
	private ImageDeleteListener imageDeleteListener;

	private GridView gridView;

	private View.OnClickListener clickListener;
	private int columCount;
	private SelectListener selectListener;
	private PreviewListener previewListener;

	public ImageAdapter(Context cxt, List<Bitmap> imageBitmaps,
			GridView gridView, View.OnClickListener clickListener, SelectListener selectListener) {
		this.context = cxt;
		this.inflater = LayoutInflater.from(cxt);
		this.imageBitmaps = imageBitmaps;
		this.gridView = gridView;
		this.clickListener = clickListener;
		this.imageDeleteListener = new ImageDeleteListener();
		this.previewListener = PreviewListener.getInstance();
		this.selectListener = selectListener;
		setNumColums();
		initHeight();
	}

	/**
	 * Nothing happens when the list is null, and the listener fires only on the transition from 0
	 * to 1 images.
	 */
	public void addImage(Bitmap photo) {

		if (imageBitmaps != null) {
			imageBitmaps.add(photo);
			if (selectListener != null && imageBitmaps.size() == 1) {
				selectListener.selectContent(true, false);
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * A recycled bitmap can no longer be drawn, so it must already be gone from the list and the
	 * grid.
	 */
	private void release(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        System.gc();
	}

	/**
	 * Matching is by reference, and only the first match is removed. The bitmap is recycled even
	 * if it was not found in the list.
	 */
	public void deleteImage(Bitmap photo) {

		if (imageBitmaps != null && !imageBitmaps.isEmpty()) {

			Iterator<Bitmap> iterator = imageBitmaps.iterator();
			while (iterator.hasNext()) {
				if (iterator.next() == photo) {
					iterator.remove();
					break;
				}
			}
			
			release(photo);
			if (selectListener != null && imageBitmaps.isEmpty()) {
				selectListener.selectContent(true, true);
			}
			notifyDataSetChanged();
		}

	}

	/**
	 * Appending ".0" and parsing turns the int cell width into a float, so the division keeps its
	 * fraction before the floor. For example, if dip2px returns 30 and 258 on a 1080-pixel screen,
	 * (1080-30)/258 is about 4.07, giving 4 columns. This must run before initHeight, which
	 * divides by columCount.
	 */
	public void setNumColums() {

		int allArea = StaticFeild.width - DensityUtil.dip2px(context, 10f);
		float aloneArea = Float.parseFloat(DensityUtil.dip2px(context, 86f)
				+ ".0");
		columCount = (int) Math.floor(allArea / aloneArea);
		gridView.setNumColumns(columCount);
	}

	/**
	 * Overridden so that every refresh, including those from addImage and deleteImage, also
	 * resizes the grid.
	 */
	@Override
	public void notifyDataSetChanged() {

		super.notifyDataSetChanged();
		initHeight();
	}

	/**
	 * The row count is count divided by columns, rounded up. For example, 5 images plus the add
	 * cell make 6 cells; with 4 columns that is 2 rows, so the height is 2 × 86dp. New
	 * LinearLayout params replace the grid's existing ones.
	 */
	private void initHeight() {
		int lenght;
		int rania = getCount() % columCount;
		if (rania == 0) {
			lenght = getCount() / columCount;
		} else {
			lenght = (getCount() / columCount) + 1;
		}
		gridView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(
						context, 86f)
						* lenght));
	}

	@Override
	public int getCount() {
		// The add cell disappears at exactly nine images. For example, 3 bitmaps give 4 cells.
		return imageBitmaps != null ? (imageBitmaps.size() == 9 ? imageBitmaps
				.size() : imageBitmaps.size() + 1) : 0;
	}

	@Override
	public Bitmap getItem(int position) {
		// Positions past the list return null, which getView treats as the add cell.
		return position < imageBitmaps.size() ? imageBitmaps.get(position)
				: null;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dynamic_add_photo_layout,
					null);
		}

		ImageView addPhotoView = (ImageView) convertView
				.findViewById(R.id.add_photo_graph);

		ImageView deleteIcon = (ImageView) convertView
				.findViewById(R.id.add_photo_delete_icon);

		RelativeLayout addPhotoNulllayout = (RelativeLayout) convertView
				.findViewById(R.id.add_photo_null_layout);

		TextView addPhotoTitle = (TextView) convertView
				.findViewById(R.id.add_photo_title);

		addPhotoTitle.setText(ResourceUtil
				.getString(R.string.dynmic_send_photo));

		// An image cell gives the preview listener the whole list, the tapped position and the
		// local photo type, and its delete icon carries the bitmap itself for ImageDeleteListener.
		Bitmap image = getItem(position);
		if (image != null) {

			addPhotoNulllayout.setVisibility(View.GONE);
			addPhotoView.setVisibility(View.VISIBLE);
			deleteIcon.setVisibility(View.VISIBLE);
			deleteIcon.setTag(image);
			deleteIcon.setOnClickListener(imageDeleteListener);

			addPhotoView.setImageBitmap(image);
			addPhotoView.setTag(imageBitmaps);
			addPhotoView.setTag(R.id.priview_photo_position_id, position);
			addPhotoView.setTag(R.id.dynamic_image_type_id, PreviewPicActivity.PhotoType.local);
			addPhotoView.setOnClickListener(previewListener);
		} else {

			addPhotoView.setVisibility(View.GONE);
			addPhotoNulllayout.setVisibility(View.VISIBLE);
			deleteIcon.setVisibility(View.GONE);
			deleteIcon.setOnClickListener(null);
			// The null item can only be the last position, so the add cell's click listener always
			// goes on the trailing cell.
			if (position == getCount() - 1) {

				addPhotoNulllayout.setOnClickListener(clickListener);
				addPhotoView.setImageResource(R.drawable.dynamic_back_circle);
			}

		}

		return convertView;
	}

	/**
	 * Reads the bitmap stored in the delete icon's tag by getView and removes it through
	 * deleteImage.
	 */
	public class ImageDeleteListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			deleteImage((Bitmap) v.getTag());
		}
	}

}
