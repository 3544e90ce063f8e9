/*
 * Shows the QR code image of either a user identity or a circle and lets the user save it to the
 * device gallery. The static startActivity overloads store the target object and its CardType in
 * static fields before launching, and onCreate, ensureUi and getActivityTitle all branch on that
 * shared type, so one of those overloads must be called before the activity starts. ensureUi
 * disables the save button and the preview load callback turns it back on. The save click runs the
 * gallery insert on a pool thread, which reports back through the handler with message codes.
 */
package com.renrato.android.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.download.FileCache;
import com.renrato.android.download.ImageFactoy;
import com.renrato.android.download.PictureUtil;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.PoolUtils;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import java.io.File;

public class QuickMarkActivity extends BaseActivity {

	public final static String GOTO_QUICKMARK_ACTIVITY = "goto_QuickMark_Activity";
	/**
	 * Static so startActivity can hand the target over without intent extras; each launch
	 * overwrites whatever the previous launch stored.
	 */
	private static IdentityInfo identityInfo;
	private static CircleEntity circleEntity;
	private static CardType currentType;
	private ImageView quickSrc;
	private String quickUrl;

	/**
	 * Created on the activity's thread when the activity is constructed, so dispatchMessage runs
	 * there and can touch the button while the pool thread only posts message codes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			// Success: obj carries the saved path, already trimmed of the storage root, shown
			// after the "saved to" text.
			case 1:
				rightButtonAction.setEnabled(true);
				WidgetUtil.ToastMessageByMyCard(QuickMarkActivity.this, "已保存到"
						+ (String) msg.obj);
				break;
			case 2:
				rightButtonAction.setEnabled(false);
				WidgetUtil.ToastMessageByShort(QuickMarkActivity.this,
						R.string.save_ing);
				break;
			case 3:
				// The gallery insert failed: the button comes back for another try.
				rightButtonAction.setEnabled(true);
				WidgetUtil.ToastMessage(QuickMarkActivity.this, "保存失败");
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Prefix removed from the saved path so the toast shows a location relative to external
	 * storage.
	 */
	private String sdCardRootPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The QR image URL is chosen by type; if neither startActivity overload set a type,
		// quickUrl stays null.
		if (currentType == CardType.identity) {
			quickUrl = CommonUtils.getTwoPhotoUrlByUserIdentityId(identityInfo);
		} else if (currentType == CardType.circle) {
			quickUrl = CommonUtils.getTwoPhotoUrlByUserCircle(circleEntity);
		}
		// quickSrc is assigned only in ensureUi, so that must have run before this call; initEnd
		// enabling the button is what allows saving once the preview is ready.
		ImageFactoy.getInstance().getPreviewPhotoByUrl(quickSrc, quickUrl,
				new ImageFactoy.CallBack() {

					@Override
					public void initEnd() {
						rightButtonAction.setEnabled(true);
					}
				});
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_mycard_quick_mark;
	}

	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QuickMarkActivity.this.finish();
			}
		});
		setLeftActionVisible(true);
		setRightButtonAction("保存", onSaveListener);
		setRightActionVisible(true);
		quickSrc = (ImageView) findViewById(R.id.quick_mark_view);
		TextView quickTypeName = (TextView) findViewById(R.id.quick_mark_text);

		if (currentType == CardType.circle) {

			quickTypeName
					.setText(localization.getLanguage("circle_quick_mark_tip"));
		} else if (currentType == CardType.identity) {
			quickTypeName.setText(localization.getLanguage("quick_mark_tip"));
		}

		// Kept off until the preview callback in onCreate enables it, so a save cannot start
		// before the image has loaded.
		rightButtonAction.setEnabled(false);

	}

	@Override
	protected String getActivityTitle() {
		// Circle and identity get their own localized titles; with no type set the title is empty.
		return currentType == CardType.circle ? localization
				.getLanguage("activity_circle_quick_mark") : currentType == CardType.identity ? localization
				.getLanguage("activity_quick_mark") : "";
	}

	private View.OnClickListener onSaveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Disabled while the save runs; handler message 1 or 3 turns it back on.
			rightButtonAction.setEnabled(false);
			WidgetUtil.ToastMessageByShort(QuickMarkActivity.this,
					R.string.save_ing);
			PoolUtils.getPoolThreadUtils().execute(new Runnable() {

				@Override
				public void run() {

					Bitmap turBitmap = null;
					// Reads the image from the local file cache for quickUrl rather than from the
					// network, so it depends on the preview download having filled the cache.
					String photoUrl = FileCache.getInstance().getLocalFile(
							quickUrl, FileCache.FileEnum.IMAGE);
					String pathurl = null;

					// Both branches scale the same cached file; they differ only in the gallery
					// title, built from the display name or the circle name plus the "_二维码"
					// suffix.
					if (currentType == CardType.identity) {
						turBitmap = PictureUtil.getSmallBitmap(photoUrl);
						pathurl = MediaStore.Images.Media.insertImage(getContentResolver(),
								turBitmap, identityInfo.getDisplayName()
										+ "_二维码", "");
					} else if (currentType == CardType.circle) {
						turBitmap = PictureUtil.getSmallBitmap(photoUrl);
						pathurl = MediaStore.Images.Media.insertImage(getContentResolver(),
								turBitmap, circleEntity.getNatural_name()
										+ "_二维码", "");
					}
					// insertImage returns null when the insert fails, and pathurl also stays null
					// when no type matched; either case ends with message 3.
					if (pathurl == null) {
						handler.sendEmptyMessage(3);
						return;
					}
					// Turns the returned content URI into a file path so the media scanner
					// broadcast and the toast can use it.
					String path = CommonUtils.GetImagePath(pathurl,
							QuickMarkActivity.this);

					// 最后通知图库更新
					QuickMarkActivity.this.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.parse("file://" + path)));
					// 保存的位置
					path = path.replace(sdCardRootPath, "");
					// Example: with a root of "/storage/emulated/0/", the path
					// "/storage/emulated/0/Pictures/a.jpg" has become "Pictures/a.jpg" before it
					// is sent as message 1.
					Message message = new Message();
					message.obj = path;
					message.what = 1;
					handler.sendMessage(message);

				}
			});

		}
	};

	/**
	 * Sets the static identity and type before launching, so the new activity reads them in
	 * onCreate.
	 */
	public static void startActivity(Context context,
			IdentityInfo identityInfo) {
		Intent intent = new Intent(context, QuickMarkActivity.class);
		QuickMarkActivity.identityInfo = identityInfo;
		currentType = CardType.identity;
		context.startActivity(intent);
	}

	public static void startActivity(Context context, CircleEntity circleEntity) {
		Intent intent = new Intent(context, QuickMarkActivity.class);
		QuickMarkActivity.circleEntity = circleEntity;
		currentType = CardType.circle;
		context.startActivity(intent);

	}

	/**
	 * Returns everything before the last File.separator, so "/a/b/c.png" gives "/a/b". A path
	 * without a separator makes lastIndexOf return -1, and substring then throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getFolderPath(String filePahth) {
		int endIndex = filePahth.lastIndexOf(File.separator);
		return filePahth.substring(0, endIndex);
	}

	/**
	 * currentType holds whichever of these two modes the last startActivity call chose.
	 */
	private static enum CardType {
		identity, // 我的名片
		circle
		// 圈子
	}
}
