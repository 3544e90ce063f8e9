package com.zxing.capture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.renrato.android.CardViewActivity;
import com.renrato.android.PickBitmapActivity;
import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.CreateCardActivity;
import com.renrato.android.card.CreateCardActivity.VcardParseType;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.activity.CircleInfoActivity;
import com.renrato.android.group.activity.QrcodeSignActivity;
import com.renrato.android.model.VcardEntity;
import com.renrato.android.util.UpdateBitmap;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

/**
 * Scanner screen. It reads QR codes from the camera preview and opens what they point to: a card
 * page opens the card, a circle page the circle, a sign-in page of the web host the sign-in
 * page. In sign_in mode a scanned card signs its identity in to the circle and is handed back to
 * the caller. With scanCard it takes a photo of a paper card instead and sends it to the card
 * recognition, which goes on to CreateCardActivity. Without a usable camera it falls back to the
 * camera app.
 */
public class CaptureTwoDissmissActivity extends Activity implements SurfaceHolder.Callback {

	private static final String INTENT_CAPTURE_TYPE = "capture_type";
	private static final String INTENT_CIRCLE_ID = "capture_circle_id";
	private static final String INTENT_SCAN_CARD = "capture_scan_card";

	/**
	 * Request and result codes of the sign_in mode, as ManagerCircleActivity reads them.
	 */
	public static final int REQUEST_SIGN_IN = 2022;
	public static final int RESULT_SIGN_IN = 2023;

	private static final int REQUEST_TAKE_PICTURE = 2024;

	/**
	 * 名片照片的最大边长
	 */
	private static final int CARD_MAX_SIZE = 1280;
	private static final int QR_MAX_SIZE = 1024;

	private CaptureType captureType;
	private String circleId;
	private boolean scanCard;

	private SurfaceView surfaceView;
	private TextView statusView;
	private Button takePictureButton;

	private Camera camera;
	private boolean hasSurface;
	/**
	 * Set once the camera could not be opened; the camera app is used from then on.
	 */
	private boolean useCaptureIntent;
	/**
	 * Set while a scanned code is being acted on, so no more frames are asked for.
	 */
	private boolean handled;
	private File currentPhotoFile;

	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private Handler handler = new Handler();

	/**
	 * Opens the scanner. sign_in needs the circle id and answers its caller with request 2022.
	 */
	public static void startActivity(Activity context, CaptureType type, String circleId, boolean scanCard) {
		Intent intent = new Intent(context, CaptureTwoDissmissActivity.class);
		intent.putExtra(INTENT_CAPTURE_TYPE, type);
		intent.putExtra(INTENT_CIRCLE_ID, circleId);
		intent.putExtra(INTENT_SCAN_CARD, scanCard);
		if (type == CaptureType.sign_in) {
			context.startActivityForResult(intent, REQUEST_SIGN_IN);
		} else {
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_two_dissmis);
		captureType = (CaptureType) getIntent().getSerializableExtra(INTENT_CAPTURE_TYPE);
		if (captureType == null) {
			captureType = CaptureType.normal;
		}
		circleId = getIntent().getStringExtra(INTENT_CIRCLE_ID);
		scanCard = getIntent().getBooleanExtra(INTENT_SCAN_CARD, false);
		if (savedInstanceState != null) {
			currentPhotoFile = (File) savedInstanceState.getSerializable("current_photo_file");
			useCaptureIntent = savedInstanceState.getBoolean("use_capture_intent");
		}

		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		statusView = (TextView) findViewById(R.id.status_view);
		takePictureButton = (Button) findViewById(R.id.btn_1);
		statusView.setText(scanCard ? R.string.scan_card_title_tip : R.string.scan_two_dissmiss);
		takePictureButton.setVisibility(scanCard ? View.VISIBLE : View.GONE);
		takePictureButton.setOnClickListener(onTakePictureListener);
		surfaceView.getHolder().addCallback(this);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (useCaptureIntent) {
			return;
		}
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
			camera = null;
		}
		if (camera == null) {
			useCaptureIntent = true;
			startCaptureIntent();
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		camera.setDisplayOrientation(90);
		if (hasSurface) {
			startPreview(surfaceView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("current_photo_file", currentPhotoFile);
		outState.putBoolean("use_capture_intent", useCaptureIntent);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		decodeThread.quit();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
			WidgetUtil.ToastMessage(this, R.string.msg_camera_framework_bug);
			finish();
			return;
		}
		if (!scanCard) {
			requestFrame();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Asks the camera for the next preview frame, unless a code is being acted on.
	 */
	private void requestFrame() {
		if (camera != null && !handled) {
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	private Runnable requestFrameRunnable = new Runnable() {
		@Override
		public void run() {
			requestFrame();
		}
	};

	/**
	 * Each frame is decoded on the decode thread; the result comes back to the main thread, which
	 * either acts on it or asks for the next frame.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(final byte[] data, Camera cam) {
			if (data == null || cam == null) {
				handler.post(requestFrameRunnable);
				return;
			}
			Camera.Size size = cam.getParameters().getPreviewSize();
			final int width = size.width;
			final int height = size.height;
			decodeHandler.post(new Runnable() {
				@Override
				public void run() {
					final String text = decodeFrame(data, width, height);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (text != null) {
								handleDecode(text);
							} else {
								requestFrame();
							}
						}
					});
				}
			});
		}
	};

	/**
	 * The text of the QR code in a preview frame (NV21, luminance first), or null when it has
	 * none.
	 */
	public static String decodeFrame(byte[] data, int width, int height) {
		return decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false), false);
	}

	/**
	 * The text of the QR code in a picture, or null when it has none.
	 */
	public static String decodeBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return decode(new RGBLuminanceSource(width, height, pixels), true);
	}

	private static String decode(LuminanceSource source, boolean tryHarder) {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		if (tryHarder) {
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		}
		try {
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			return result.getText();
		} catch (NotFoundException e) {
			return null;
		}
	}

	/**
	 * Acts on a scanned code. Card pages carry the identity as id and the sharer as ljlfrom,
	 * circle pages the circle as id.
	 */
	private void handleDecode(String text) {
		Uri uri = Uri.parse(text.trim());
		String path = uri.getPath() != null ? uri.getPath() : "";
		String id = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
		String fromUserId = uri.isHierarchical() ? uri.getQueryParameter("ljlfrom") : null;
		boolean hasId = !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id);

		if (path.contains(UrlConfig.IDENTITY_WEB_INFO) && hasId) {
			if (captureType == CaptureType.sign_in) {
				signIn(id);
			} else {
				handled = true;
				CardViewActivity.startCardViewActivity(this, id, false, fromUserId, null, null);
				finish();
			}
		} else if (captureType == CaptureType.sign_in) {
			unknownCode();
		} else if (text.startsWith(UrlConfig.getWebPath("")) && path.contains("sign")) {
			handled = true;
			QrcodeSignActivity.startSignActivity(this, text);
			finish();
		} else if (path.contains(UrlConfig.CIRCLE_WEB_INFO) && hasId) {
			handled = true;
			CircleInfoActivity.startCircleInfoActivity(this, id, fromUserId);
			finish();
		} else {
			unknownCode();
		}
	}

	/**
	 * A code the app does not know: the scan goes on after a pause, or the screen closes when
	 * the picture came from the camera app.
	 */
	private void unknownCode() {
		WidgetUtil.ToastMessage(this, R.string.barcode_msg_fail);
		scanAgain();
	}

	private void scanAgain() {
		if (useCaptureIntent) {
			finish();
		} else {
			handler.postDelayed(requestFrameRunnable, 2000);
		}
	}

	/**
	 * Signs the scanned identity in to the circle, then hands it back to the caller.
	 */
	private void signIn(final String identityId) {
		handled = true;
		AjaxParams params = new AjaxParams();
		params.put("circleId", circleId);
		params.put("identityId", identityId);
		new BaseHttpExcutor(new BaseTask() {
			@Override
			public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
				super.onSuccess(result, dialog);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Intent data = new Intent();
				data.putExtra("idnetityId", identityId);
				setResult(RESULT_SIGN_IN, data);
				finish();
			}

			@Override
			public void onFailure(String strMsg, ProgressDialog dialog) {
				super.onFailure(strMsg, dialog);
				handled = false;
				scanAgain();
			}
		}, MingxinpianApp.getLocalization().getLanguage("processing"), null, true).exutorForPost(this,
				UrlConfig.getUrlPath(UrlConfig.SIGN_IN), params);
	}

	private View.OnClickListener onTakePictureListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (camera == null) {
				return;
			}
			takePictureButton.setEnabled(false);
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera cam) {
					takePictureButton.setEnabled(true);
					Bitmap bitmap = data != null ? decodeJpeg(data, CARD_MAX_SIZE) : null;
					if (bitmap == null) {
						WidgetUtil.ToastMessage(CaptureTwoDissmissActivity.this, R.string.msg_camera_framework_bug);
						if (camera != null) {
							camera.startPreview();
						}
					} else {
						uploadCard(bitmap);
					}
				}
			});
		}
	};

	private static Bitmap decodeJpeg(byte[] data, int maxDim) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = PickBitmapActivity.getSampleSize(options.outWidth, options.outHeight, maxDim);
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Sends the card photo to the card recognition; either way CreateCardActivity follows, with
	 * the card or with the retry dialog.
	 */
	private void uploadCard(Bitmap bitmap) {
		handled = true;
		ProgressDialog dialog = ProgressDialog.show(this, null,
				MingxinpianApp.getLocalization().getLanguage("processing"), true, false);
		UpdateBitmap.getInstance().upload(this, bitmap, new UpdateBitmap.UploadCallBack() {
			@Override
			public void succeed(VcardEntity vcardEntity) {
				CreateCardActivity.startActivity(CaptureTwoDissmissActivity.this, VcardParseType.success, vcardEntity);
				finish();
			}

			@Override
			public void feild() {
				CreateCardActivity.startActivity(CaptureTwoDissmissActivity.this, VcardParseType.field, null);
				finish();
			}
		}, dialog);
	}

	/**
	 * Without a camera of its own the photo is taken by the camera app.
	 */
	private void startCaptureIntent() {
		currentPhotoFile = PickBitmapActivity.startCapture(this, MediaStore.ACTION_IMAGE_CAPTURE,
				PickBitmapActivity.getPhotoFileName(), REQUEST_TAKE_PICTURE, getString(R.string.msg_camera_framework_bug));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_TAKE_PICTURE) {
			return;
		}
		if (resultCode != RESULT_OK || currentPhotoFile == null) {
			finish();
			return;
		}
		Bitmap bitmap = PickBitmapActivity.resampleImage(currentPhotoFile.getPath(),
				scanCard ? CARD_MAX_SIZE : QR_MAX_SIZE);
		if (bitmap == null) {
			WidgetUtil.ToastMessage(this, R.string.msg_camera_framework_bug);
			finish();
		} else if (scanCard) {
			uploadCard(bitmap);
		} else {
			String text = decodeBitmap(bitmap);
			if (text != null) {
				handleDecode(text);
			} else {
				unknownCode();
			}
		}
	}

	public static enum CaptureType {
		normal, sign_in
	}
}
