/*
 * Lets the user write a short post for a circle, optionally attach pictures or a video, and
 * publish it. ensureUi wires the title buttons, a 100-character counter and two grid adapters, and
 * selectListener rebinds those grids when a kind of attachment is chosen or dropped. On publish,
 * onSaveListener either uploads the images one by one, uploads the video, or posts straight away.
 * sendDynamic then resolves an identity for circleId, posts the content with a JSON annotations
 * block, and on a parsed reply records the post and closes the screen. The picker screens report
 * back through static callbacks that clear themselves after one delivery.
 */
package com.renrato.android.dynamic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.renrato.android.PickBitmapActivity;
import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.activity.RecordVideoActivity;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.edit.load.CreateNewsCardUtils;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.adapter.ImageAdapter;
import com.renrato.android.dynamic.adapter.VideoAdapter;
import com.renrato.android.dynamic.bean.OnVideoedListener;
import com.renrato.android.dynamic.bean.VideoInfo;
import com.renrato.android.dynamic.moble.DynamicManager;
import com.renrato.android.dynamic.req.ImageResult;
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.android.dynamic.req.SpeakResult;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.JsonUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.android.widget.OnBitmapPickedListener;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

/**
 * The bitmaps and videoLists lists back the two grid adapters and are also what the publish path
 * uploads. The position and videoPosition counters carry upload progress across asynchronous
 * callbacks.
 */
public class SendDynamicActivity extends BaseActivity {

	private TextView rumorNumberWords;
	private EditText addDynamicEt;
	private GridView addPhotoGridView;
	private GridView addVideoGridView;
	private ImageAdapter imageAdapter;
	private VideoAdapter videoAdapter;
	/**
	 * This same list object is handed to ImageAdapter in initAddPhotoAdapter and selectListener.
	 * It is also what onSaveListener checks and what uploadImage reads by index.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private List<VideoInfo> videoLists = new ArrayList<VideoInfo>();
	/**
	 * Read from the Intent extras. OpenType.normal selects the send title, and any other value
	 * selects the feedback title.
	 */
	private CircleDynamicActivity.OpenType openType;
	private int circleId;

	/**
	 * Index of the next bitmap to upload. It is reset to 0 in onSaveListener and incremented after
	 * each successful upload.
	 */
	private int position = 0;
	/**
	 * Reset to 0 before a video publish and incremented when the video upload succeeds.
	 */
	private int videoPosition = 0;
	/**
	 * The circle id and open type travel as Intent extras, so each screen keeps its own values for
	 * getActivityTitle and sendDynamic.
	 */
	public static void startActivity(Context context,int circleId,CircleDynamicActivity.OpenType openType) {
		Intent intent = new Intent(context, SendDynamicActivity.class);
		intent.putExtra("circleId", circleId);
		intent.putExtra("openType", openType);
		context.startActivity(intent);
	}
	@Override
	protected int getLayout() {
		return R.layout.activity_send_dynamic;
	}

	@Override
	protected String getActivityTitle() {
		return openType == CircleDynamicActivity.OpenType.normal ? localization
				.getLanguage("send_dynamic_title") : localization
				.getLanguage("feedback_send_dynamic_title");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// circleId falls back to 0 when the extra is absent. Both values are read before
		// super.onCreate runs.
		circleId = getIntent().getIntExtra("circleId", 0);
		openType = (CircleDynamicActivity.OpenType) getIntent().getSerializableExtra("openType");
		super.onCreate(savedInstanceState);
	}

	/**
	 * Shows the characters left out of 100. For example, len 37 shows "63/100", and any len above
	 * 100 shows "0/100".
	 */
	private void setTextLength(int len){
		String spanableInfo;
		if(len <= 100){
			spanableInfo =  new StringBuilder(String.valueOf(100 - len)).append("/100").toString();
		}else{
			spanableInfo = "0/100";
		}
		rumorNumberWords.setText(spanableInfo);
	}
	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setLeftActionVisible(true);
		// The right title button uses a literal publish label and triggers onSaveListener.
		setRightButtonAction("发布", onSaveListener);
		setRightActionVisible(true);
		addPhotoGridView = (GridView) findViewById(R.id.add_course_gridview);
		addVideoGridView = (GridView) findViewById(R.id.add_video_gridview);
		addDynamicEt = (EditText) findViewById(R.id.setting_feedback_info);
		rumorNumberWords = (TextView) findViewById(R.id.setting_feedback_count);
		addDynamicEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the trimmed text is counted, so leading and trailing spaces are free. Above
				// 100 characters a toast is shown and the counter keeps its last value.
				int len = s.toString().trim().length();
				if(len > 100){
					WidgetUtil.ToastMessage(context,"最多只能输入100字");
				}else{
					setTextLength(len);
				}
			}
		});
		// Both grids get adapters over the shared lists, so later picks show up in them.
		initAddPhotoAdapter();
		initAddVideoAdapter();
	}
	/**
	 * Empty or whitespace-only content is refused with a toast. Otherwise the keyboard is hidden
	 * and one path is chosen: images take priority over video, and with neither the post goes
	 * straight to sendDynamic with no dialog.
	 */
	private View.OnClickListener onSaveListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			final String content = addDynamicEt.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				WidgetUtil.ToastMessage(context, "请先输入内容");
			} else {
				CommonUtils.hideInputMethod(context, addDynamicEt);
				if(!bitmaps.isEmpty()){
					// position keeps its value from an earlier publish. Without this reset,
					// bitmaps.get(position) in uploadImage could start past the first image or
					// past the end of the list.
					position = 0;
					List<String> imagePaths = new ArrayList<String>();
					imagePaths.clear();
					uploadImage(content,imagePaths,null);
				}else if (!videoLists.isEmpty()){
					videoPosition = 0;
					List<VideoInfo> videos = new ArrayList<VideoInfo>();
					videos.clear();
					uploadVideo(content,videos,null);

				}else {
					sendDynamic(content,null,null,null);
				}
			}
		}
	};

	/**
	 * Uploads only videoLists.get(0), so the caller must ensure the list is not empty. On success
	 * the returned key is stored through setImgUrl, and the one-element list goes to sendDynamic
	 * with the dialog the callback supplies.
	 */
	private void uploadVideo(final String content, final List<VideoInfo> videos, final ProgressDialog dialog){
		final VideoInfo videoInfo = videoLists.get(0);
		CreateNewsCardUtils.updateVideo(context, videoInfo, new CreateNewsCardUtils.UpdateImageCallBack() {
			@Override
			public void success(ProgressDialog dialog, String imgkey) {
				videoPosition ++;
				videoInfo.setImgUrl(imgkey);
				videos.add(videoInfo);
				sendDynamic(content,null,videos,dialog);
			}

			@Override
			public void feid(ProgressDialog dialog) {

			}
		}, dialog);
	}
	// Uploads the picked images one after another, then sends the post with all uploaded paths.
	private void uploadImage(final String content,final List<String> imagePaths,ProgressDialog dialog) {
		// Each call uploads bitmaps.get(position) and passes the callback's dialog on, so all
		// uploads share one dialog. With 3 bitmaps, the success callbacks move position from 0 to
		// 1, 1 to 2 and 2 to 3. At 3 the three paths go to sendDynamic.
		CreateNewsCardUtils.updatePhoto(context, bitmaps.get(position),
				new CreateNewsCardUtils.UpdateImageCallBack() {
					@Override
					public void success(ProgressDialog dialog, String path) {
						imagePaths.add(path);
						position ++;
						if(position < bitmaps.size()){
							uploadImage(content,imagePaths,dialog);
						}else {
							sendDynamic(content,imagePaths,null,dialog);
						}
					}

					@Override
					public void feid(ProgressDialog dialog) {
					}
				}, dialog);
	}

	private void sendDynamic(final String content,final List<String> imagePaths,final List<VideoInfo> videoInfos,ProgressDialog dialog) {
		// The request is built only inside the identity callback, because identityId comes from
		// the IdentityInfo that DynamicManager resolves for circleId.
		DynamicManager.getInstance().setIdentityByCircleId(context, circleId, new DynamicManager.IdentityCallback() {
			@Override
			public void identity(ProgressDialog dialog,final IdentityInfo identityInfo) {
				AjaxParams params = new AjaxParams();
				params.put("content",content);
				params.put("circleId",String.valueOf(circleId));
				params.put("identityId",String.valueOf(identityInfo.getIdentityId()));
				ImageResult imageResult = new ImageResult();
				// Image paths win over videos if both lists are non-empty. When neither list has
				// entries, the annotations come from an ImageResult with nothing added.
				if (imagePaths != null && !imagePaths.isEmpty()){
					for (String path : imagePaths) {
						imageResult.addImage(path);
					}
				}else if (videoInfos != null && !videoInfos.isEmpty()){
					for (VideoInfo videoInfo : videoInfos) {
						imageResult.addVideo(videoInfo);
					}
				}
				params.put("annotations", JsonUtil.personJson(imageResult));
				BaseTask task = new BaseTask(){
					@Override
					public void onSuccess(String t, ProgressDialog dialog)
							throws BaseException {
						super.onSuccess(t, dialog);
						Log.e("SPEAK_NEW",t);
						try {
							// The reply is parsed as a SpeakResult. When it is non-null, the field
							// is cleared, the post is wrapped in a SpeakChildBean, handed to
							// DynamicManager.addDynamicSpeak, and the screen closes. Parse errors
							// are rethrown as BaseException.
							SpeakResult speakResult = ParserUtil.getParserMapper().readValue(t, SpeakResult.class);
							if(speakResult != null){
								addDynamicEt.setText("");
								SpeakChildBean speakChildBean = new SpeakChildBean();
								speakChildBean.setSpeak(speakResult);
								DynamicManager.addDynamicSpeak(speakChildBean);
								finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
							throw new BaseException(e);
						}
					}


				};
				// Posts the params to the SPEAK_NEW path with the localized processing message.
				// The dialog carried through the upload chain is reused here.
				new BaseHttpExcutor(task, MingxinpianApp.getLocalization().getLanguage("processing"), dialog,
						true).exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.SPEAK_NEW),params);

			}
		},dialog,true);

	}
	/**
	 * When selectImage is true, the video grid is rebound: toPick false hides it over a null list,
	 * and toPick true shows it over videoLists. When selectImage is false, the photo grid is
	 * handled the same way with bitmaps.
	 */
	private ImageAdapter.SelectListener selectListener = new ImageAdapter.SelectListener() {
		@Override
		public void selectContent(boolean selectImage, boolean toPick) {
			if (selectImage){
				if (!toPick){
					addVideoGridView.setVisibility(View.GONE);
					videoAdapter = new VideoAdapter(context,null,addVideoGridView,onRecordVideoListener,selectListener);
					addVideoGridView.setAdapter(videoAdapter);
				}else {
					addVideoGridView.setVisibility(View.VISIBLE);
					videoAdapter = new VideoAdapter(context,videoLists,addVideoGridView,onRecordVideoListener,selectListener);
					addVideoGridView.setAdapter(videoAdapter);
				}
			}else {
				if (!toPick){
					addPhotoGridView.setVisibility(View.GONE);
					imageAdapter = new ImageAdapter(context,null,addPhotoGridView,onTaskPickListener,selectListener);
					addPhotoGridView.setAdapter(imageAdapter);
				}else {
					addPhotoGridView.setVisibility(View.VISIBLE);
					imageAdapter = new ImageAdapter(context,bitmaps,addPhotoGridView,onTaskPickListener,selectListener);
					addPhotoGridView.setAdapter(imageAdapter);
				}
			}
		}
	};

	private View.OnClickListener onTaskPickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			startPick();
		}
	};
	private View.OnClickListener onRecordVideoListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			startRecordVideo();
		}
	};


	/**
	 * Creates the adapter the first time it is called; later calls only refresh it.
	 */
	private void initAddPhotoAdapter() {
		if (imageAdapter == null) {
			imageAdapter = new ImageAdapter(context, bitmaps, addPhotoGridView,onTaskPickListener,selectListener);
			addPhotoGridView.setAdapter(imageAdapter);
		} else {
			imageAdapter.notifyDataSetChanged();
		}
	}
	private void initAddVideoAdapter(){
		if (videoAdapter == null){
			videoAdapter = new VideoAdapter(context,videoLists,addVideoGridView,onRecordVideoListener,selectListener);
			addVideoGridView.setAdapter(videoAdapter);
		}else {
			videoAdapter.notifyDataSetChanged();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Offers camera or album. The chosen index, 0 or 1, becomes the intent action for
	 * PickBitmapActivity, with cropping left on because noCrop is false.
	 */
	public void startPick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(MingxinpianApp
				.getLocalization().getLanguage("select_image"));
		builder.setItems(new String[] {
				MingxinpianApp.getLocalization()
						.getLanguage("get_image_by_camra"),
				MingxinpianApp.getLocalization().getLanguage(
						"get_image_by_album") },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startPickBitmapActivity(context, which, onBitmapPicked,
								false);
					}
				});

		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	/**
	 * Same two-item choice for video. The index goes to RecordVideoActivity, and the result
	 * arrives through onVideoedListener.
	 */
	public void startRecordVideo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(MingxinpianApp
				.getLocalization().getLanguage("select_video"));
		builder.setItems(new String[] {MingxinpianApp.getLocalization()
						.getLanguage("get_video_by_camra"),
				MingxinpianApp.getLocalization().getLanguage(
						"get_video_by_album") },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startRecordVideoActivity(context, which, onVideoedListener);
					}
				});

		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	/**
	 * The callback is stored statically on PickBitmapActivity before that activity starts. After
	 * its first select it unregisters itself, so each registration delivers at most one bitmap.
	 */
	public static void startPickBitmapActivity(Context context,
											   int intentAction, final OnBitmapPickedListener onBitmapPicked,
											   boolean noCrop) {
		PickBitmapActivity
				.setSelectPhotoCallBack(new PickBitmapActivity.SelectPhotoCallBack() {
					@Override
					public void select(Bitmap bitmap) {
						if (onBitmapPicked != null) {
							onBitmapPicked.onPicked(bitmap);
						}
						PickBitmapActivity.setSelectPhotoCallBack(null);
					}
				});

		Intent pickintent = new Intent(context, PickBitmapActivity.class);
		pickintent
				.putExtra("PickBitmapActivity.INTENT_ACTION", intentAction);
		pickintent.putExtra("INTENT_NO_CROP", noCrop);
		context.startActivity(pickintent);

	}
	/**
	 * Works like startPickBitmapActivity: the static callback is set first and cleared after one
	 * delivered VideoInfo.
	 */
	public static void startRecordVideoActivity(Context context,
											   int intentAction, final OnVideoedListener onVideoedListener) {
		RecordVideoActivity
				.setSelectPhotoCallBack(new RecordVideoActivity.SelectVodeoCallBack() {
					@Override
					public void select(VideoInfo videoInfo) {
						if (onVideoedListener != null) {
							onVideoedListener.onRecorded(videoInfo);
						}
						RecordVideoActivity.setSelectPhotoCallBack(null);
					}
				});
		Intent pickintent = new Intent(context, RecordVideoActivity.class);
		pickintent.putExtra("RecordVideoActivity.INTENT_ACTION", intentAction);
		context.startActivity(pickintent);
	}
	/**
	 * Null bitmaps are ignored. Non-null ones go to imageAdapter, which was built over the bitmaps
	 * list.
	 */
	private OnBitmapPickedListener onBitmapPicked = new OnBitmapPickedListener() {
		@Override
		public void onPicked(Bitmap bitmap) {
			if (bitmap != null) {
				imageAdapter.addImage(bitmap);
			}
		}
	};
	/**
	 * Null results are ignored. Non-null ones go to videoAdapter, which in initAddVideoAdapter was
	 * built over videoLists.
	 */
	private OnVideoedListener onVideoedListener = new OnVideoedListener() {
		@Override
		public void onRecorded(VideoInfo videoEntity) {
			if (videoEntity != null){
				videoAdapter.addVideo(videoEntity);
			}
		}
	};

	/**
	 * Maps the EXIF orientation tag to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180 and
	 * ROTATE_270 gives 270. A missing tag (read as -1), an unreadable file, or any other tag value
	 * gives 0.
	 */
	public static int getExifOrientation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;

		try {
			// An IOException leaves exif null, so the method returns 0 instead of throwing.
			exif = new ExifInterface(filepath);
		} catch (IOException ex) {

		}

		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

			if (orientation != -1) {
				// We only recognize a subset of orientation tag values.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;

				default:
					degree = 0;
					break;
				}

			}
		}

		return degree;
	}

}
