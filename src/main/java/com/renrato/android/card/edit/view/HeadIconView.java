/*
 * Draws the card editor's header with the avatar, name and about text, and routes taps on each. A
 * name or about tap makes sure a card exists, creating one when the current identity id is 0. It
 * then starts ShowNameActivity for result through the Activity set with setCurrentActivity, or
 * calls SignCallBack. An avatar tap offers camera or album through PickBitmapActivity. The picked
 * bitmap appears at once and is uploaded for the identity; if the upload or the card creation
 * fails, the previous image comes back.
 */
package com.renrato.android.card.edit.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.PickBitmapActivity;
import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.edit.activity.ShowNameActivity;
import com.renrato.android.card.edit.load.CreateNewsCardUtils;
import com.renrato.android.util.DataUtil;
import com.renrato.android.widget.OnBitmapPickedListener;
import com.renrato.type.IdentityInfo;

public class HeadIconView extends RelativeLayout implements View.OnClickListener {
	public static final int SINGLE_REQUEST_CODE = 2013;
	/**
	 * Request code used when the name tap starts ShowNameActivity; the hosting Activity gets it
	 * back in onActivityResult.
	 */
	public static final int NAME_REQUEST_CODE = 3012;
	private ImageView headIcon;
	private EditText nameEditText;
	private TextView aboutEditText;
	private Context context;
	/**
	 * The last picked bitmap, returned by getHeadIcon. It stays null until a pick and reverts
	 * after a failed upload.
	 */
	private Bitmap imageBitmap;
	/**
	 * Must be set with setCurrentActivity before the name is tapped, since the Intent and
	 * startActivityForResult use it.
	 */
	private Activity activity;

	public HeadIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public HeadIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public HeadIconView(Context context) {
		super(context);
		initView(context);
	}

	private SignCallBack signCallBack;

	public void setSignCallBackListener(SignCallBack signCallBack) {
		this.signCallBack = signCallBack;
	}

	public void setCurrentActivity(Activity activity) {
		this.activity = activity;
	}

	public void initView(Context context) {
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View editHeadView = inflater.inflate(R.layout.edit_card_head_view, null);
		headIcon = (ImageView) editHeadView.findViewById(R.id.card_avantar_view);
		headIcon.setOnClickListener(this);
		nameEditText = (EditText) editHeadView.findViewById(R.id.card_name);
		aboutEditText = (TextView) editHeadView.findViewById(R.id.card_about_me);
		nameEditText.setOnClickListener(this);
		aboutEditText.setOnClickListener(this);
		addView(editHeadView);
	}

	public void setName(String name) {
		nameEditText.setText(name);
	}

	public void setAboutContent(String aboutContent) {
		aboutEditText.setText(aboutContent);
	}

	/**
	 * Loads the URL into the avatar through the app's FinalBitmap, passing identityDefluat for
	 * both placeholder arguments.
	 */
	public void setHeadIcon(String url) {
		MingxinpianApp.getFinalBitmap().display(headIcon, url, MingxinpianApp.identityDefluat,
				MingxinpianApp.identityDefluat);
	}

	@Override
	public void onClick(View v) {
		IdentityInfo curIdentityInfo = null;
		switch (v.getId()) {

		case R.id.card_name:
			// If there is no current identity, the tap does nothing.
			curIdentityInfo = DataUtil.getCurIdentityInfo();
			if (curIdentityInfo != null) {
				int identityId = curIdentityInfo.getIdentityId();
				if (identityId == 0) {
					CreateNewsCardUtils.createNewsCard(context, new CreateNewsCardUtils.BaseListener() {

						@Override
						public void success(int identityId) {
							Intent intent = new Intent(activity, ShowNameActivity.class);
							activity.startActivityForResult(intent, NAME_REQUEST_CODE);
						}

						@Override
						public void feid() {
						}
					});
				} else {
					Intent intent = new Intent(activity, ShowNameActivity.class);
					activity.startActivityForResult(intent, NAME_REQUEST_CODE);
				}
			}

			break;
		case R.id.card_avantar_view:
			// The item index, 0 for camera and 1 for album, is passed unchanged as the pick
			// action.
			AlertDialog.Builder tipsDialog = new AlertDialog.Builder(context);
			tipsDialog.setTitle(MingxinpianApp.getLocalization().getLanguage("select_image"));
			String[] items = new String[] { MingxinpianApp.getLocalization().getLanguage("get_image_by_camra"),
					MingxinpianApp.getLocalization().getLanguage("get_image_by_album") };
			tipsDialog.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int position) {
					startPickBitmapActivity(context, position, onBitmapPicked, true);
				}
			});
			tipsDialog.setNegativeButton(R.string.cancel, null);
			tipsDialog.create().show();
			break;
		case R.id.card_about_me:
			// Like the name tap, but the next screen comes from SignCallBack, and nothing happens
			// if none was set.
			curIdentityInfo = DataUtil.getCurIdentityInfo();
			if (curIdentityInfo != null) {
				int identityId = curIdentityInfo.getIdentityId();
				if (identityId == 0) {
					CreateNewsCardUtils.createNewsCard(context, new CreateNewsCardUtils.BaseListener() {

						@Override
						public void success(int identityId) {
							if (signCallBack != null)
								signCallBack.startActivity();
						}

						@Override
						public void feid() {
						}
					});
				} else {
					if (signCallBack != null)
						signCallBack.startActivity();
				}
			}
			break;
		}
	}

	public interface SignCallBack {
		public void startActivity();
	}

	/**
	 * Holds the picked bitmap even before its upload finishes.
	 */
	public Bitmap getHeadIcon() {
		return imageBitmap;
	}

	/**
	 * The picked bitmap is shown and kept before any upload. A failed upload, or a failed creation
	 * of the card, restores the previous image.
	 */
	private OnBitmapPickedListener onBitmapPicked = new OnBitmapPickedListener() {

		@Override
		public void onPicked(Bitmap bitmap) {
			// The old bitmap and drawable are captured before the swap so each failure path below
			// can restore them.
			final Bitmap previousBitmap = imageBitmap;
			final Drawable previousDrawable = headIcon.getDrawable();
			imageBitmap = bitmap;
			headIcon.setImageBitmap(bitmap);
			// With no current identity, the new image stays on screen and is not uploaded.
			IdentityInfo curIdentityInfo = DataUtil.getCurIdentityInfo();
			if (curIdentityInfo != null) {
				int identityId = curIdentityInfo.getIdentityId();
				if (identityId == 0) {
					CreateNewsCardUtils.createNewsCard(context, new CreateNewsCardUtils.BaseListener() {

						@Override
						public void success(final int identityId) {

							// Uploads with the id of the card just created, which shadows the
							// outer identityId of 0.
							CreateNewsCardUtils.updateImage(context, imageBitmap, identityId, new CreateNewsCardUtils.BitmapUpdateListener() {

								@Override
								public void success(String content) {
								}

								@Override
								public void feid() {
									imageBitmap = previousBitmap;
									headIcon.setImageDrawable(previousDrawable);
								}
							}, true);
						}

						@Override
						public void feid() {
							imageBitmap = previousBitmap;
							headIcon.setImageDrawable(previousDrawable);
						}
					});
				} else {
					CreateNewsCardUtils.updateImage(context, imageBitmap, identityId, new CreateNewsCardUtils.BitmapUpdateListener() {

						@Override
						public void success(String content) {
						}

						@Override
						public void feid() {
							imageBitmap = previousBitmap;
							headIcon.setImageDrawable(previousDrawable);
						}
					}, true);
				}
			}

		}
	};

	/**
	 * Static, so any caller can use it. The callback is registered on PickBitmapActivity before
	 * the activity starts, so it is in place when a bitmap comes back.
	 */
	public static void startPickBitmapActivity(Context context, int action,
			final OnBitmapPickedListener onBitmapPicked, boolean needCrop) {
		PickBitmapActivity.setSelectPhotoCallBack(new PickBitmapActivity.SelectPhotoCallBack() {

			@Override
			public void select(Bitmap bitmap) {
				if (onBitmapPicked != null)
					onBitmapPicked.onPicked(bitmap);
				// The static callback clears itself after one delivery, so a later pick cannot
				// reach this listener.
				PickBitmapActivity.setSelectPhotoCallBack(null);
			}

		});
		Intent intent = new Intent(context, PickBitmapActivity.class);
		// The action and needCrop go to PickBitmapActivity as Intent extras.
		intent.putExtra("PickBitmapActivity.INTENT_ACTION", action);
		intent.putExtra("INTENT_NO_CROP", needCrop);
		context.startActivity(intent);
	}

}
