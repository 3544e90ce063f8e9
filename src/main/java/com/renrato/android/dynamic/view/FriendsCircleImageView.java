/*
 * Shows up to nine image thumbnails in a grid of three rows of three cells, inflated from one
 * layout when the view is built. Each constructor runs initView, which keeps the nine image views
 * and three row layouts and fixes one cell height for them all. setImageView then hides
 * everything, reveals only the rows the list size needs, and passes each url with its index to
 * initPhoto. initPhoto loads the image into the matching cell and tags the cell for the shared
 * preview click listener. Lists longer than nine show only their first nine urls.
 */
package com.renrato.android.dynamic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.application.StaticFeild;
import com.renrato.android.dynamic.activity.PreviewPicActivity;
import com.renrato.android.dynamic.listener.PreviewListener;
import com.renrato.android.util.DensityUtil;

import java.util.List;

/**
 * @Class FriendsCircleImageView.java
 * @Description: 动态图片
 */
public class FriendsCircleImageView extends RelativeLayout {
	
	/**
	 * The nine cells in order: index 0 to 8 in initPhoto maps to image 1 to 9.
	 */
	private ImageView friendsCircleImage1;
	private ImageView friendsCircleImage2;
	private ImageView friendsCircleImage3;
	private ImageView friendsCircleImage4;
	private ImageView friendsCircleImage5;
	private ImageView friendsCircleImage6;
	private ImageView friendsCircleImage7;
	private ImageView friendsCircleImage8;
	private ImageView friendsCircleImage9;
	private Context context;
	
	/**
	 * setImageView turns on row 1 together with cells 1 to 3, row 2 with cells 4 to 6 and row 3
	 * with cells 7 to 9.
	 */
	private LinearLayout imageLayout1;
	private LinearLayout imageLayout2;
	private LinearLayout imageLayout3;
	
	/**
	 * The last list given to setImageView; every filled cell is tagged with this same list object,
	 * so a click carries all the urls and not just the cell's own.
	 */
	private List<String> imageUrls;
	
	/**
	 * Also applied as the height of each filled cell in initPhoto.
	 */
	private int itemWidth;//每张图片的宽度

	public FriendsCircleImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public FriendsCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public FriendsCircleImageView(Context context) {
		super(context);
		initView(context);
	}
	private void initView(Context mContext){
		this.context = mContext;
		// Inflated with a null parent, so the root gets its layout params set here before being
		// added as this view's child.
		View itemLayout = LayoutInflater.from(mContext).inflate(R.layout.course_main_image_model, null);
		itemLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		imageLayout1 = (LinearLayout) itemLayout.findViewById(R.id.friends_circle_image_layout1);
		imageLayout2 = (LinearLayout) itemLayout.findViewById(R.id.friends_circle_image_layout2);
		imageLayout3 = (LinearLayout) itemLayout.findViewById(R.id.friends_circle_image_layout3);
		friendsCircleImage1 = (ImageView) itemLayout.findViewById(R.id.friends_circle_image1);
		friendsCircleImage2 = (ImageView) itemLayout.findViewById(R.id.friends_circle_image2);
		friendsCircleImage3 = (ImageView) itemLayout.findViewById(R.id.friends_circle_image3);
		friendsCircleImage4 = (ImageView) itemLayout.findViewById(R.id.friends_circle_image4);
		friendsCircleImage5 = (ImageView) itemLayout.findViewById(R.id.friends_circle_image5);
		friendsCircleImage6 = (ImageView) itemLayout.findViewById(R.id.friends_circle_image6);
		friendsCircleImage7 = (ImageView) itemLayout.findViewById(R.id.friends_circle_image7);
		friendsCircleImage8 = (ImageView) itemLayout.findViewById(R.id.friends_circle_image8);
		friendsCircleImage9 = (ImageView) itemLayout.findViewById(R.id.friends_circle_image9);
		addView(itemLayout);
		// Fixed once per view: StaticFeild.width minus 32dp in pixels, split three ways; e.g.
		// width 1080 at density 3 gives (1080 - 96) / 3 = 328.
		itemWidth = (StaticFeild.width - DensityUtil.dip2px(mContext, 32))/3;
	}
	
	/**
	 * @Description: 设置图片
	 * @param imageUrls
	 */
	public void setImageView(List<String> imageUrls){
		this.imageUrls = imageUrls;
		// Reset first: all nine cells and all three rows go GONE, so a view reused for a shorter
		// list keeps nothing visible from the previous call.
		friendsCircleImage1.destroyDrawingCache();
		friendsCircleImage1.setVisibility(View.GONE);
		friendsCircleImage2.destroyDrawingCache();
		friendsCircleImage2.setVisibility(View.GONE);
		friendsCircleImage3.destroyDrawingCache();
		friendsCircleImage3.setVisibility(View.GONE);
		friendsCircleImage4.destroyDrawingCache();
		friendsCircleImage4.setVisibility(View.GONE);
		friendsCircleImage5.destroyDrawingCache();
		friendsCircleImage5.setVisibility(View.GONE);
		friendsCircleImage6.destroyDrawingCache();
		friendsCircleImage6.setVisibility(View.GONE);
		friendsCircleImage7.destroyDrawingCache();
		friendsCircleImage7.setVisibility(View.GONE);
		friendsCircleImage8.destroyDrawingCache();
		friendsCircleImage8.setVisibility(View.GONE);
		friendsCircleImage9.destroyDrawingCache();
		friendsCircleImage9.setVisibility(View.GONE);
		
		imageLayout1.setVisibility(View.GONE);
		imageLayout2.setVisibility(View.GONE);
		imageLayout3.setVisibility(View.GONE);
		// A null or empty list leaves the whole grid hidden.
		if(imageUrls != null){
			int size = imageUrls.size();
			if(size != 0){
				// Rows are revealed whole: with 2 urls, cells 1 to 3 are all visible, but cell 3
				// only has its bitmap cleared and stays blank.
				if(size <=3){
					this.imageLayout1.setVisibility(View.VISIBLE);
					this.friendsCircleImage1.setImageBitmap(null);
					this.friendsCircleImage1.setVisibility(View.VISIBLE);
					this.friendsCircleImage2.setImageBitmap(null);
					this.friendsCircleImage2.setVisibility(View.VISIBLE);
					this.friendsCircleImage3.setImageBitmap(null);
					this.friendsCircleImage3.setVisibility(View.VISIBLE);
					for (int i = 0; i < size; i++) {
						initPhoto(i, imageUrls.get(i));
					}
				}else if(size <=6){
					// Four to six urls use two rows; e.g. 4 urls fill cells 1 to 4 and leave cells
					// 5 and 6 visible but blank.
					this.imageLayout1.setVisibility(View.VISIBLE);
					this.imageLayout2.setVisibility(View.VISIBLE);
					this.friendsCircleImage1.setImageBitmap(null);
					this.friendsCircleImage1.setVisibility(View.VISIBLE);
					this.friendsCircleImage2.setImageBitmap(null);
					this.friendsCircleImage2.setVisibility(View.VISIBLE);
					this.friendsCircleImage3.setImageBitmap(null);
					this.friendsCircleImage3.setVisibility(View.VISIBLE);
					this.friendsCircleImage4.setImageBitmap(null);
					this.friendsCircleImage4.setVisibility(View.VISIBLE);
					this.friendsCircleImage5.setImageBitmap(null);
					this.friendsCircleImage5.setVisibility(View.VISIBLE);
					this.friendsCircleImage6.setImageBitmap(null);
					this.friendsCircleImage6.setVisibility(View.VISIBLE);
					for (int i = 0; i < size; i++) {
						initPhoto(i, imageUrls.get(i));
					}
				}else if(size <= 9){
					// Seven to nine urls use all three rows; any cell past the list's end stays
					// blank.
					this.imageLayout1.setVisibility(View.VISIBLE);
					this.imageLayout2.setVisibility(View.VISIBLE);
					this.imageLayout3.setVisibility(View.VISIBLE);
					this.friendsCircleImage1.setImageBitmap(null);
					this.friendsCircleImage1.setVisibility(View.VISIBLE);
					this.friendsCircleImage2.setImageBitmap(null);
					this.friendsCircleImage2.setVisibility(View.VISIBLE);
					this.friendsCircleImage3.setImageBitmap(null);
					this.friendsCircleImage3.setVisibility(View.VISIBLE);
					this.friendsCircleImage4.setImageBitmap(null);
					this.friendsCircleImage4.setVisibility(View.VISIBLE);
					this.friendsCircleImage5.setImageBitmap(null);
					this.friendsCircleImage5.setVisibility(View.VISIBLE);
					this.friendsCircleImage6.setImageBitmap(null);
					this.friendsCircleImage6.setVisibility(View.VISIBLE);
					this.friendsCircleImage7.setImageBitmap(null);
					this.friendsCircleImage7.setVisibility(View.VISIBLE);
					this.friendsCircleImage8.setImageBitmap(null);
					this.friendsCircleImage8.setVisibility(View.VISIBLE);
					this.friendsCircleImage9.setImageBitmap(null);
					this.friendsCircleImage9.setVisibility(View.VISIBLE);
					for (int i = 0; i < size; i++) {
						initPhoto(i, imageUrls.get(i));
					}
				}else if(size > 9){
					// More than nine urls: the same layout as nine, and the loop below stops at
					// index 8, so the rest are never shown.
					this.imageLayout1.setVisibility(View.VISIBLE);
					this.imageLayout2.setVisibility(View.VISIBLE);
					this.imageLayout3.setVisibility(View.VISIBLE);
					this.friendsCircleImage1.setImageBitmap(null);
					this.friendsCircleImage1.setVisibility(View.VISIBLE);
					this.friendsCircleImage2.setImageBitmap(null);
					this.friendsCircleImage2.setVisibility(View.VISIBLE);
					this.friendsCircleImage3.setImageBitmap(null);
					this.friendsCircleImage3.setVisibility(View.VISIBLE);
					this.friendsCircleImage4.setImageBitmap(null);
					this.friendsCircleImage4.setVisibility(View.VISIBLE);
					this.friendsCircleImage5.setImageBitmap(null);
					this.friendsCircleImage5.setVisibility(View.VISIBLE);
					this.friendsCircleImage6.setImageBitmap(null);
					this.friendsCircleImage6.setVisibility(View.VISIBLE);
					this.friendsCircleImage7.setImageBitmap(null);
					this.friendsCircleImage7.setVisibility(View.VISIBLE);
					this.friendsCircleImage8.setImageBitmap(null);
					this.friendsCircleImage8.setVisibility(View.VISIBLE);
					this.friendsCircleImage9.setImageBitmap(null);
					this.friendsCircleImage9.setVisibility(View.VISIBLE);
					for (int i = 0; i < 9; i++) {
						initPhoto(i, imageUrls.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Binds one url to the cell for position; setImageView only passes 0 to 8, the range this
	 * chain of cases covers.
	 */
	private void initPhoto(int position,String url){
		ImageView imageView = null;
		if(position == 0){
			imageView = friendsCircleImage1;
		}else if(position == 1){
			imageView = friendsCircleImage2;
		}else if(position == 2){
			imageView = friendsCircleImage3;
		}else if(position == 3){
			imageView = friendsCircleImage4;
		}else if(position == 4){
			imageView = friendsCircleImage5;
		}else if(position == 5){
			imageView = friendsCircleImage6;
		}else if(position == 6){
			imageView = friendsCircleImage7;
		}else if(position == 7){
			imageView = friendsCircleImage8;
		}else if(position == 8){
			imageView = friendsCircleImage9;
		}
		// The height is set on the cell's existing params, which the cast requires to be
		// LinearLayout params.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		linearParams.height = itemWidth;
		// Loaded through the app-wide bitmap loader with a fixed suffix appended to the url; the
		// same default drawable is passed for both drawable arguments.
		MingxinpianApp.getFinalBitmap().display(imageView,url+"?imageView/1/w/180/h/180/q/100", 
				MingxinpianApp.drawableDefluat, 
				MingxinpianApp.drawableDefluat);
		
		// Tags carry the whole list, this cell's index and the photo type, which is what the
		// clicked view offers the listener.
		imageView.setTag(imageUrls);
		imageView.setTag(R.id.priview_photo_position_id, position);
		imageView.setTag(R.id.dynamic_image_type_id, PreviewPicActivity.PhotoType.url);
		// One shared listener instance serves every cell and tells them apart only through the
		// tags above.
		imageView.setOnClickListener(PreviewListener.getInstance());
	}
}
