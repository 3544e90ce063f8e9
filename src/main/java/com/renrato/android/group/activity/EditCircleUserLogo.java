/*
 * Screen that replaces a member's logo within a circle. startEditLogoActivity stores the member
 * bean in a static field and opens this screen for a result with request code 14. ensureUi shows
 * the member's display name and makes the avatar tappable. A tap offers camera or album, and the
 * picked bitmap is previewed and uploaded for the member's identity. On success the bean's logo is
 * set to the returned path, and the screen finishes with result 17.
 */
package com.renrato.android.group.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrato.android.PickBitmapActivity;
import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.edit.load.CreateNewsCardUtils;
import com.renrato.android.group.bean.CircleUserInfoBean;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.util.WidgetUtil;
import com.renrato.android.widget.OnBitmapPickedListener;
import com.renrato.error.BaseException;

/**
 * Edits a circle member's logo.
 */
public class EditCircleUserLogo extends BaseActivity {
	/**
	 * 开始活动
	 */
	public static void startEditLogoActivity(Activity context,CircleUserInfoBean circleUserInfoBean){
		Intent intent=new Intent(context,EditCircleUserLogo.class);
		// The bean is static, so it must be set here before ensureUi runs, and the last bean
		// passed replaces any earlier one.
		EditCircleUserLogo.circleUserInfoBean=circleUserInfoBean;
		context.startActivityForResult(intent,14 );
	}
	private static CircleUserInfoBean circleUserInfoBean;
	private ImageView imageButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		// 代入人脉片数据
		imageButton = (ImageView) findViewById(R.id.card_avantar_view);
		TextView memberName=(TextView)findViewById(R.id.card_name);
		imageButton.setOnClickListener(takePhotoClickListener);
		setLeftAction(R.drawable.title_back_action, new View.OnClickListener() {
					public void onClick(View arg0) {
						finish();
					}
				});
		// There is no save button, because a successful upload ends the screen by itself.
		setRightActionVisible(false);

		memberName.setText(circleUserInfoBean.getDisplayName());

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected int getLayout() {
		return R.layout.circle_edit_logo;
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("edit_group_member_logo_title");
	}
	//选取图片监听
	private View.OnClickListener  takePhotoClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(MingxinpianApp.getLocalization().getLanguage("select_image"));
			builder.setItems(new String[] {MingxinpianApp.getLocalization().getLanguage("get_image_by_camra"), MingxinpianApp.getLocalization().getLanguage("get_image_by_album") },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The listener receives the member bean before the picker opens; which
							// is 0 for camera or 1 for album.
							onBitmapPicked.onCircleMember(circleUserInfoBean);
							startPickBitmapActivity(context,which, onBitmapPicked,true);
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
	};
	
	//选取照片返回处理
	private OnBitmapPickedListener onBitmapPicked = new OnBitmapPickedListener() {

		public void onPicked(Bitmap bitmap) {
			// A null bitmap does nothing and leaves the screen open.
			if (bitmap != null) {
				imageButton.setImageBitmap(bitmap);
				// identityId must be a numeric string, because Integer.parseInt throws on anything
				// else.
				CreateNewsCardUtils.updateImage(context, bitmap,Integer.parseInt(circleUserInfoBean.getIdentityId()), new CreateNewsCardUtils.BitmapUpdateListener(){
					@Override
					public void feid() {
						WidgetUtil.ToastMessage(context, "上传失败");
					}
					@Override
					public void success(String path) {
						// Updates the same bean the caller passed in, so the caller can read the
						// new logo path once result 17 arrives.
						circleUserInfoBean.setMyLogo(path);
						setResult(17);
						finish();
					}
				},false);
			}
		}
	};
	/**
	 * OnBitmapPickedListener
	 * @param onBitmapPicked
 	 * @param needCrop 
	 */
	public static void startPickBitmapActivity(Context context, int action, final OnBitmapPickedListener onBitmapPicked, boolean needCrop) {

		// A one-shot static callback that clears itself after the first selection, so only the
		// current request receives the bitmap.
		PickBitmapActivity.setSelectPhotoCallBack(new PickBitmapActivity.SelectPhotoCallBack() {

			public void select(Bitmap bitmap) {
				if (onBitmapPicked != null) {
					onBitmapPicked.onPicked(bitmap);
				}
				PickBitmapActivity.setSelectPhotoCallBack(null);
			}
		});

		Intent intent = new Intent(context, PickBitmapActivity.class);
		intent.putExtra("PickBitmapActivity.INTENT_ACTION", action);
		intent.putExtra("INTENT_NO_CROP", needCrop);
		context.startActivity(intent);
	}
}
