/*
 * Runs a one-to-one chat screen for the fixed conversation id 1. It requests up to 100 past
 * messages over HTTP into a ConversationAdapter, appends incoming messages delivered by a local
 * broadcast, and sends text, picked or photographed images, and recorded voice clips. Images are
 * uploaded first and voice clips pushed as .amr files; the returned link is wrapped in <img> or
 * <audio> markup and, like plain text, goes through sendMessage. After each successful send,
 * sendMessage refreshes a local type-5 summary record, fetching and saving the peer's identity
 * when none is stored. The input bar switches between text mode and hold-to-talk mode, the two
 * panels are toggled through flags that each show or hide call keeps in step with view visibility,
 * and recording is driven by the flag field, the hasSend guard and a one-second handler tick that
 * ends a clip at 60 seconds.
 */
package com.renrato.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.message.entity.MessageEntityInfo;
import com.renrato.android.message.model.MessageModel;
import com.renrato.android.task.SendMessageTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.FileUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.android.view.ConversationAdapter;
import com.renrato.android.view.SettingsItemHolder;
import com.renrato.android.widget.ImageAndTextForSettings;
import com.renrato.android.widget.SmileyAdapter;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.MessageInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class ConversationActivity extends BaseActivity 
{
	public static final int MD5_CACHE_CAPACITY = 50;
	
	private static final LinkedHashMap<String, String> md5Dictionary = new LinkedHashMap<String, String>(
			MD5_CACHE_CAPACITY, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > MD5_CACHE_CAPACITY;
		}
	};
	
	private ListView mMsgListView = null;
	private ConversationAdapter mMsgListAdapter = null;
	private ImageButton mBtnSendMsg = null;
	private EditText mEditMsg = null;
	private LinearLayout emotionView;
	private GridView gridView;
	private MessageDigest digest;
	
	private ImageView moreImageView;
	
	/**
	 * True while the emotion panel is shown. Only bindEmotionView and unbindEmotionView change it,
	 * so touch, scroll and Back handling can tell whether a panel must be closed first.
	 */
	private boolean mEmotionIsvisible;
	/**
	 * True while the more-features panel is shown. It is kept in step with the view by
	 * showMoreFutureView and hideMoreView.
	 */
	private boolean mMoreFutureIsvisible;
	
	/**
	 * Labels for the more-features grid, paired by index with icons. Index 0 opens the emotion
	 * panel and index 1 the image picker, matching the cases in onGridViewItemClickListener;
	 * initGridView loops over icons.length, so this array must be at least as long.
	 */
	private int [] item = {
		R.string.emotion, R.string.image
	};
	
	private int[] icons = { 
		R.drawable.button_emotion_bg, R.drawable.button_pic_bg
    };
	
	private GridView emotionImageGridView;
	
	private ImageView voiceMessageImageView;
	private Button pressChatImageButton;
	/**
	 * True in text mode and false in hold-to-talk mode. Only the voice toggle button flips it.
	 */
	private boolean mIsChat = true;
	private LinearLayout moreFutureView;
	private LinearLayout recordLastTimeView;
	private PopupWindow signalWindow;
	private ImageView mAudioImageView;
	private String strTempFile = "recaudio_";
	private TextView recordLastTimeText;
	private File recAudioPath;
	private File recAudioFile;
	private MediaRecorder recorder;
	/**
	 * Recording state read by setImageButtonBackground. "talk" starts a recording after a long
	 * press, and "listen" stops it after the finger is lifted.
	 */
	private String flag = "talk";
	private MediaPlayer mediaPlayer;
	/**
	 * Blocks a second tap on send. It is set on click and cleared in sendMessage's success
	 * callback.
	 */
	private boolean mClicked;
	/**
	 * Whole seconds elapsed in the current recording, advanced by handlerEQ. stopAndSave sends it
	 * as the clip duration.
	 */
	private int counter;
	/**
	 * Set when the 60-second limit has already stopped and saved the clip. The finger release that
	 * follows then skips stopAndSave, so the clip is not stopped twice.
	 */
	private boolean hasSend;
	/**
	 * Chooses right_audio rather than left_audio when the long press resets mAudioImageView.
	 */
	private boolean mIsMe;
	private File externalFolder;
	/**
	 * File the camera writes to. onActivityResult reads it back for request code 3.
	 */
	private File currentPhotoFile;
	private TaskManager taskManager = new TaskManager();
	
	/**
	 * Created with the activity on the main thread, so runnables posted from callbacks touch the
	 * views on that thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Handles the intent_receive_message local broadcast registered in onCreate. It reads the body
	 * extra, then on the main thread appends it as an incoming "from" row and scrolls to the
	 * newest row.
	 */
	private BroadcastReceiver newMsgReceiver = new BroadcastReceiver( ){

		@Override
		public void onReceive(Context context, Intent intent) {
			final String body = intent.getStringExtra("body");
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mMsgListAdapter.addMessage(body, "from");
					mMsgListAdapter.notifyDataSetChanged();
					mMsgListView.setSelection(mMsgListAdapter.getCount() - 1);
				}
			});
		}
	};
    
    /**
     * A long press on the hold-to-talk button starts a recording. It stops and releases any clip
     * being played and resets its audio icon, clears hasSend, sets flag to talk, and lets
     * setImageButtonBackground start the recorder.
     */
    private View.OnLongClickListener onPressChatLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
					mediaPlayer.release();
					int resId;
					if (mIsMe) {
						resId = R.drawable.right_audio;
					} else {
						resId = R.drawable.left_audio;
					}
					mAudioImageView.setImageResource(resId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			hasSend = false;
			flag = "talk";
			setImageButtonBackground();
			return false;
		}
	};
    
	/**
	 * Any touch on the text field closes the open panels. Returning false lets the field still
	 * handle the touch and bring up the keyboard.
	 */
	private View.OnTouchListener onEditTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mEmotionIsvisible) {
				unbindEmotionView();
			} 
			if (mMoreFutureIsvisible) {
				hideMoreView();
			}
			
			return false;
		}
	};
	
	private View.OnClickListener onEditClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mEmotionIsvisible) {
				unbindEmotionView();
			} 
			if (mMoreFutureIsvisible) {
				hideMoreView();
			}
		}
	};
	
	/**
	 * Position 0 opens the emotion panel. In voice mode it also makes the text field and send
	 * button visible again, then hides the keyboard and the more panel. Position 1 asks whether to
	 * pick an image from the gallery or take one with the camera.
	 */
	private AdapterView.OnItemClickListener onGridViewItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			switch (arg2) {
			case 0:
				bindEmotionView();
				if (!mIsChat) {
					mEditMsg.setVisibility(View.VISIBLE);
					mBtnSendMsg.setVisibility(View.VISIBLE);
					pressChatImageButton.setVisibility(View.GONE);
				}
				hideSoftInput();
				hideMoreView();
				break;
			case 1:
				AlertDialog.Builder builder = new AlertDialog.Builder(ConversationActivity.this);
				builder.setTitle("选择图片");
				builder.setItems(new String[] { "手机相册", "相机拍摄" }, new DialogInterface.OnClickListener() { 
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// Request code 4 marks a gallery pick in onActivityResult. If the
							// intent cannot be started, the exception becomes an
							// unsupported-format toast.
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");  
							intent.putExtra("return-data", true);  
	                        try {
	                            startActivityForResult(intent, 4);
	                        } catch (Exception e) {
	                            WidgetUtil.ToastMessage(ConversationActivity.this, "图片格式不支持");
	                        }
							break;

						case 1:
			                PickBitmapActivity.PHOTO_DIR.mkdirs(); // 创建照片的存储目录
			                currentPhotoFile = new File(PickBitmapActivity.PHOTO_DIR, PickBitmapActivity.getPhotoFileName()); // 给新照片设置文件名
			                Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 启动摄像头会话（intent）
			                intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentPhotoFile)); // 指定用照相机拍照后的照片存储的路径
	                        intent1.putExtra("return-data", true);  
			                // Request code 3 tells onActivityResult to resample currentPhotoFile.
			                startActivityForResult(intent1, 3);
							break;
						}
						
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
				break;
			default:
				break;
			}
		}
	};
	
    /**
     * Swaps between text mode and hold-to-talk mode by changing which input controls are visible
     * and the toggle's icon. Entering voice mode also hides the keyboard, and in both directions
     * any open panel is closed.
     */
    private View.OnClickListener onVoiceMessageImageViewClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mIsChat) {
				mIsChat = false;
				mEditMsg.setVisibility(View.GONE);
				mBtnSendMsg.setVisibility(View.GONE);
				pressChatImageButton.setVisibility(View.VISIBLE);
				voiceMessageImageView.setImageResource(R.drawable.text);
				hideSoftInput();
			} else {
				mIsChat = true;
				pressChatImageButton.setVisibility(View.GONE);
				mBtnSendMsg.setVisibility(View.VISIBLE);
				mEditMsg.setVisibility(View.VISIBLE);
				voiceMessageImageView.setImageResource(R.drawable.mic);
			}
			
			if (mMoreFutureIsvisible) {
				hideMoreView();
			}
			
			if (mEmotionIsvisible) {
				unbindEmotionView();
			}
		}
	}; 
	
	/**
	 * Closes the emotion panel and the keyboard, then toggles the more-features panel based on
	 * mMoreFutureIsvisible.
	 */
	private View.OnTouchListener onMoreImageViewClickListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			unbindEmotionView();
			hideSoftInput();
			if (mMoreFutureIsvisible) {
				hideMoreView();
			} else {
				showMoreFutureView();
			}
			return false;
		}
	};
	
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			// The text is trimmed before the check, so the button is enabled only for non-blank
			// input; typing three spaces leaves it disabled.
			mBtnSendMsg.setEnabled(!TextUtils.isEmpty(mEditMsg.getText().toString().trim()));
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	
	private View.OnClickListener onBtnSendMsgClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
				if (!mClicked) {
					mClicked = true;
					// The untrimmed text is sent. The row is added to the list only after the
					// server accepts it, through updateMessageForSend.
					sendMessage(mEditMsg.getText().toString(), false, false, null);
				}
		}
	};
	
	private View.OnClickListener onBackClickListener=new View.OnClickListener( ){

		@Override
		public void onClick(View v) {
			finish();
		}};
	
	/**
	 * Acts on flag. For talk it shows the recording popup, makes sure recAudioPath points at
	 * external storage, starts recording and schedules the first one-second tick. For listen it
	 * restores the button, dismisses the popup and saves the clip unless the time limit already
	 * did.
	 */
	public void setImageButtonBackground() {
		if("talk".equals(flag)) {
        	pressChatImageButton.setText(localization.getLanguage("relax_end"));
        	pressChatImageButton.setTextColor(Color.WHITE);
        	signalWindow.showAtLocation((View) findViewById(R.id.cover_layout), Gravity.CENTER, 0, 0);
        	// The storage root is looked up once and then kept. Without mounted external storage
        	// the method toasts and returns before start, so no recorder is created and no tick is
        	// scheduled.
        	if(recAudioPath== null){
            	if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){   
            	    Toast.makeText(this, "please insert sd card",Toast.LENGTH_LONG).show() ;
            	    return;  
            	}  
            	recAudioPath= Environment.getExternalStorageDirectory();  
        	}
        	start();
        	// counter is reset after the tick is scheduled; this is fine because the first tick
        	// only arrives one second later.
        	handlerEQ.sendEmptyMessageDelayed(1, 1000);
        	counter = 0;
        }else if("listen".equals(flag)) {
        	pressChatImageButton.setText(getString(R.string.press_chat));
        	pressChatImageButton.setTextColor(Color.BLACK);
        	signalWindow.dismiss();
        	if (!hasSend) {
        		stopAndSave();
        	}
        }
		
	}
	
	private Handler handlerEQ = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				// 录音计时：第 50 秒起显示剩余时间，满 60 秒自动结束
				handlerEQ.removeMessages(1);
				// Any pending tick is removed first, so only one chain of ticks runs at a time.
				++counter;
				 if(counter >= 50){
					 recordLastTimeView.setVisibility(View.VISIBLE);
					 // Shows the remaining seconds as 60 - counter: at counter 50 it shows 10, and
					 // at 59 it shows 1.
					 recordLastTimeText.setText(String.format(localization.getLanguage("recording_last_time"), 60 - counter));
                 }
				 
                 // Ticks continue until counter reaches 60. At that point the chain ends, hasSend
                 // is set so the later finger release skips saving, the button and popup are
                 // reset, and the clip is saved.
                 if(counter < 60){
                        handlerEQ.sendEmptyMessageDelayed(1, 1000);
                 }else{
                	recordLastTimeView.setVisibility(View.GONE);
                	hasSend = true;
                	signalWindow.dismiss();
                    pressChatImageButton.setText(getString(R.string.press_chat));
        		    pressChatImageButton.setTextColor(Color.BLACK);
        		    pressChatImageButton.setPressed(false);
        		    stopAndSave();           
                 }
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/*
	 * 监听对话界面的滑动事件
	 */
	GestureDetector detector = new GestureDetector(new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// 上下滑动，隐藏软键盘
			if (distanceY > 40 || distanceY < -40) {
				if (mEmotionIsvisible || mMoreFutureIsvisible) {
					unbindEmotionView();
					hideMoreView();
				}
				hideSoftInput();
			}
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	});
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy, so broadcast messages reach the list only
		// while this activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(newMsgReceiver, new IntentFilter("intent_receive_message"));
		
		mMsgListAdapter = new ConversationAdapter(this);
		// The fixed id 1 is also used by the history request, the send task and the identity
		// lookups.
		mMsgListAdapter.setUserId(1);
		
		// The views are used right after super.onCreate, so ensureUi must already have bound them
		// by this point.
		mMsgListView.setAdapter(mMsgListAdapter);
		mMsgListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Passes list touches to the gesture detector but returns false, so the list still
				// scrolls.
				detector.onTouchEvent(event);
				return false;
			}
		});
		
		mBtnSendMsg.setOnClickListener(onBtnSendMsgClickListener);
		// Starts disabled until textWatcher sees non-blank text.
		mBtnSendMsg.setEnabled(false);
		mEditMsg.addTextChangedListener(textWatcher);
		mEditMsg.setOnClickListener(onEditClickListener);
		mEditMsg.setOnTouchListener(onEditTouchListener);
		voiceMessageImageView.setOnClickListener(onVoiceMessageImageViewClickListener);
		moreImageView.setOnTouchListener(onMoreImageViewClickListener);
		pressChatImageButton.setOnLongClickListener(onPressChatLongClickListener);
		pressChatImageButton.setOnTouchListener(new MyClickListener());
		View layout = View.inflate(this, R.layout.chat_pop, null);
		// The chat_pop popup is shown centred over cover_layout while recording and dismissed when
		// recording stops.
		signalWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		initGridView( );
		
		initializeMd5sum( );
		
		// Asks for up to 100 history messages for user 1. forward and desc are sent as the string
		// "false".
		final AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("userId", String.valueOf(1));
		ajaxParams.put("count", String.valueOf(100));
		ajaxParams.put("forward", String.valueOf(false));
		ajaxParams.put("desc", String.valueOf(false));
		
		final FinalHttp fh = new FinalHttp();
		// The session cookie is built from the stored auth token; the image upload sends the same
		// header.
		fh.addHeader("Cookie", ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
		fh.post(UrlConfig.getUrlPath(UrlConfig.MESSAGE_HISTORY), ajaxParams, new AjaxCallBack<String>() {
			ProgressDialog dialog;
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

			@Override
			public void onSuccess(String t) {
				dialog.dismiss();
				ObjectMapper objectMapper = ParserUtil.getParserMapper();
				try {
					// The reply is expected to be a JSON array of MessageInfo. It is copied into a
					// List for setmessageList, and the list then scrolls to the last row.
					MessageInfo[] messageInfos = objectMapper.readValue(t, MessageInfo[].class);
					List<MessageInfo> messageInfos2 = new ArrayList<MessageInfo>();
					for (MessageInfo messageInfo : messageInfos) {
						messageInfos2.add(messageInfo);
					}
					mMsgListAdapter.setmessageList(messageInfos2);
					mMsgListView.setSelection(mMsgListAdapter.getCount() - 1);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						JSONObject jsonObject = new JSONObject(t);
						WidgetUtil.ToastMessage(ConversationActivity.this,
								jsonObject.getString("msg"));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}

			@Override
			public void onStart() {
				// The dialog is created here and dismissed in onSuccess or onFailure.
				// setCancelable lets the user close it without waiting for the request.
				dialog = ProgressDialog.show(ConversationActivity.this, null,
						localization.getLanguage("waiting"), true);
				dialog.setCancelable(true);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				WidgetUtil.ToastMessage(ConversationActivity.this, strMsg);
			}
		});
	}
	

	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
	
		mMsgListView = (ListView)findViewById(R.id.message_list_view);
		mBtnSendMsg = (ImageButton)findViewById(R.id.btn_send_message);
		
		mEditMsg = (EditText)findViewById(R.id.edit_send_msg);
		emotionView = (LinearLayout)findViewById(R.id.emotion_view);
		gridView = (GridView)findViewById(R.id.grid_view);
		emotionImageGridView = (GridView)findViewById(R.id.grid_view_emotion_image);
		voiceMessageImageView = (ImageView)findViewById(R.id.voice_message_btn);
		moreImageView = (ImageView)findViewById(R.id.more_btn);
		moreFutureView = (LinearLayout)findViewById(R.id.more_view);
		
		
		pressChatImageButton = (Button)findViewById(R.id.press_chat_btn);
		recordLastTimeView = (LinearLayout)findViewById(R.id.record_last_time_view);
		recordLastTimeText = (TextView)findViewById(R.id.record_last_time_text);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // A first Back press (repeat count 0) closes any open panel instead of leaving; with no
		 // panel open it goes to the superclass. Back always returns true, while other keys fall
		 // through to super.
		 if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			 if (mEmotionIsvisible || mMoreFutureIsvisible) {
				 unbindEmotionView();
				 hideMoreView();
			 } else {
			    super.onKeyDown(keyCode, event);
			 }
		  }
		  return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clears every notification from the notification service each time the screen comes back.
		ApplicationUtil.getNotificationService().cancelAll();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mMsgListAdapter.pause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newMsgReceiver);
		
		// Removing the tick first stops handlerEQ from calling stopAndSave on a recorder that is
		// released just below.
		handlerEQ.removeMessages(1);
		if (recorder != null) {
			try {
				// stop can throw when nothing usable was recorded, so it is wrapped; release and
				// the null reset still run afterwards.
				recorder.stop( );
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder.release( );
			recorder = null;
		}
		
		taskManager.cancelAll();
	}
	
	//调用图片
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)   
    {   
        // Request 3 is the camera file and 4 the gallery pick; both are resampled with 480 passed
        // to resampleImage. Any other request code, or a missing intent for 4, leaves photo null
        // and nothing is uploaded.
        if (resultCode == RESULT_OK) 
        {      
        	Bitmap photo;
            if (requestCode == 3) 
            {
                try 
                {  
                    photo = PickBitmapActivity.resampleImage(currentPhotoFile.getPath( ), 480);
                } 
                catch (Exception e) 
                {
                    photo = null;
                }
            } 
            else if (requestCode == 4) 
            {
                if (data != null) 
                {
                    Bitmap pic = null;
                    if (data.getData( ) != null)
                    {
                        pic = PickBitmapActivity.resampleImage(PickBitmapActivity.getRealPathFromURI(this, data.getData( )), 480);
                    }
                    
                    // Gallery fallback order: decode the file behind the returned URI, then the
                    // bitmap in the data extra, then the URI again. The unsupported toast appears
                    // only when all three give null.
                    if (pic == null) 
                    {
                        Bundle extra = data.getExtras( );
                        if (extra != null) 
                        {
                            pic = (Bitmap) extra.getParcelable("data");
                        }
                        
                        if (pic == null) 
                        {
                            pic = PickBitmapActivity.resampleImage(PickBitmapActivity.getRealPathFromURI(this, data.getData()), 480);
                        }

                        if (pic == null) 
                        {
                            WidgetUtil.ToastMessage(this, "图片格式不支持");
                        }
                    }

                    photo = pic;
                } 
                else 
                {
                    photo = null;
                }
            } 
            else 
            {
                photo = null;
            }
        	
            if(photo != null)
            {
            	ByteArrayOutputStream os = new ByteArrayOutputStream();
            	// The bitmap is re-encoded as JPEG at quality 100 and streamed from memory as the
            	// image field.
            	photo.compress(Bitmap.CompressFormat.JPEG ,100, os);
            	byte[] data1 = os.toByteArray(); // 图像数据
            	ByteArrayInputStream is=new ByteArrayInputStream(data1); // 二进制流  	
            	
            	AjaxParams params = new AjaxParams();
            	params.put("image", is);
            	FinalHttp fh = new FinalHttp();
            	fh.addHeader("Cookie", ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
            	fh.post(UrlConfig.getUrlPath(UrlConfig.UPLOAD_IMAGE), params,
                        new AjaxCallBack<String>() {
            		ProgressDialog dialog;
            		@Override
            		public void onStart() {
            			dialog = ProgressDialog.show(ConversationActivity.this, null,
            					localization.getLanguage("waiting"), true);
            			dialog.setCancelable(true);
            		}
            		
            		@Override
            		public void onFailure(Throwable t, int errorNo, String strMsg) {
            			dialog.dismiss();
            			WidgetUtil.ToastMessage(ConversationActivity.this, strMsg);
            		}
            		
            		@Override
            		public void onLoading(long count, long current) {
            			super.onLoading(count, current);
            		}
            		
            		// The reply's link field is wrapped by getImageMsgBody. The row is shown at
            		// once as outgoing, then sent with isImage true, so the summary record reads
            		// [图片].
            		@Override
            		public void onSuccess(String t) {
            			dialog.dismiss();
            			try 
            			{
							JSONObject jsonObject = new JSONObject(t);
							String headImageUrl = jsonObject.getString("link");
							String messageBody = getImageMsgBody(headImageUrl);
							mMsgListAdapter.addMessage(messageBody, "to");
							mMsgListAdapter.notifyDataSetChanged();
							mMsgListView.setSelection(mMsgListAdapter.getCount() - 1);
							sendMessage(messageBody, true, false, null);
						} catch (Exception e) 
						{
							e.printStackTrace( );
						}
            		}
            	});
            }
        }
    }
	
	/**
	 * Wraps a link in image markup: p.jpg becomes <img src="p.jpg"></img>, the same form the
	 * adapter receives for sent images.
	 */
	private String getImageMsgBody(String msgBody) {
		StringBuilder builder = new StringBuilder("<img src=");
		builder.append("\"").append(msgBody).append("\"")
		.append("></img>");
		return builder.toString( );
	}
	
	/**
	 * 隐藏软键盘
	 */
	private void hideSoftInput() {
		// Hides the keyboard attached to the window that holds the text field.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditMsg.getWindowToken(), 0);
	}
	
	/**
	 * 显示表情
	 */
	public void bindEmotionView() 
	{
		mEmotionIsvisible = true;
		emotionView.setVisibility(View.VISIBLE);
	}
	
    public void showMoreFutureView() 
    {
    	mMoreFutureIsvisible = true;
    	moreFutureView.setVisibility(View.VISIBLE);
	} 
	
	/**
	 * Sets up both grids. The smiley grid inserts the chosen smiley into the text field as an
	 * image span. The more-features grid gets one entry per icon, labelled from item at the same
	 * index.
	 */
	private void initGridView( )
	{
		FileUtil.initSmiley(this);
		SmileyAdapter sa = new SmileyAdapter(this, FileUtil.getSmilyImages( ) );
		gridView.setAdapter( sa );
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The smiley name is looked up by position in the same list the adapter was built
				// from, so grid positions and names line up.
				SpannableString spannable = FileUtil.strToImage((String) ((Map) FileUtil.getSmilyImages().get(position)).get("name"), ConversationActivity.this);
				int index = mEditMsg.getSelectionStart( );
				// Inserts at the selection start, so the smiley lands at the cursor; if text is
				// selected, it goes before the selection rather than replacing it.
				mEditMsg.getText().insert(index, spannable);
			}
		});
		
		List<ImageAndTextForSettings> moreDatas = new ArrayList<ImageAndTextForSettings>();
		for (int i = 0; i < icons.length; i++) {
			ImageAndTextForSettings itemInfo = new ImageAndTextForSettings();
			itemInfo.setIcon(icons[i]);
			itemInfo.setText(item[i]);
			moreDatas.add(itemInfo);
		}
		
		emotionImageGridView.setAdapter(new MoreAdapter(this, moreDatas));
		emotionImageGridView.setOnItemClickListener(onGridViewItemClickListener);
	}	
	
	/**
	 * 隐藏表情
	 */
	private void  unbindEmotionView()
	{
		mEmotionIsvisible = false;
		emotionView.setVisibility(View.GONE);
	}
	
	private void hideMoreView()
	{
		mMoreFutureIsvisible = false;
		moreFutureView.setVisibility(View.GONE);
	}
    
	/**
	 * Creates a temporary .amr file in recAudioPath, then configures the recorder in the order
	 * MediaRecorder requires: source, output format, encoder, output file, prepare, start. The
	 * 60000 ms cap matches the 60-tick limit in handlerEQ. Any failure is only logged.
	 */
	private void start( ){  
        
        try {  
            recAudioFile = File.createTempFile(strTempFile, ".amr", recAudioPath);  
            recorder = new MediaRecorder( );  
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);   
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);  
            recorder.setMaxDuration(60000);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);  
            recorder.setOutputFile(recAudioFile.getAbsolutePath( ));  
            recorder.prepare( );  
            recorder.start( );           
        } catch (Exception e) {       
            Log.e("test", "error msg:" + e.getMessage( ), e);  
        }  
   }

	/**
	 * Stops and releases the recorder. If stop throws, the file is deleted and nothing is sent. A
	 * clip with counter 0 (released within the first second) is deleted. Otherwise the file is
	 * uploaded with exutorPullFile and the returned link becomes an <audio> body, listed as
	 * outgoing and sent with isAudio true.
	 */
	private void stopAndSave( ){  
        if(recAudioFile!=null){  
	        try {
				recorder.stop( );
			} catch (Exception e) {
				e.printStackTrace();
				if (recorder != null) {
					recorder.release( );
					recorder = null;
					recAudioFile.delete( );
				}
				return;
			}
	        recorder.release( );  
	        recorder = null;  
	        // Length and duration are copied into finals before the upload because counter is
	        // reset by the next recording.
	        final long length = recAudioFile.length();
	        final int duration = counter;
	        if(counter < 1)
	        	recAudioFile.delete( );
	        else
	        	new BaseHttpExcutor(new BaseTask() {
	        		@Override
	        		public void onSuccess(String link, ProgressDialog dialog) {
	        			mMsgListAdapter.addMessage(getAudioMsgBody(link, length, duration), "to");
	        			mMsgListView.setSelection(mMsgListAdapter.getCount() - 1);
	        			sendMessage(getAudioMsgBody(link, length, duration), false, true, null);
	        		}
	        	}).exutorPullFile(this, recAudioFile, ".amr");
        }
       
    }  
	private String getMd5(String key) {
    	String md5sum = md5Dictionary.get(key);
    	if (md5sum == null) {
    		md5sum = doGetMd5(key);
    		synchronized (md5Dictionary) {
    			md5Dictionary.put(key, md5sum);
    		}
    	}
    	return md5sum;
    }
	
	public String doGetMd5(String key) {
    	synchronized (digest) {
	        digest.reset();
	        digest.update(key.getBytes());
	        String hashedString = getHashString(digest);
	        return hashedString;
		}
    }
	
	/**
	 * Called once from onCreate; if the platform has no MD5 provider, the checked exception
	 * becomes a RuntimeException.
	 */
	private void initializeMd5sum() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No MD5 algorithm.");
		}
    }
	
	private String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder( );

        for (byte b : digest.digest()) {
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }

        return builder.toString( );
    }
	
	/**
	 * Builds voice markup: link a.amr, length 2048 and duration 7 give <audio src="a.amr"
	 * length="2048" format="amr" duration="7"></audio>. The format is always amr, and length is
	 * the file size in bytes.
	 */
	private String getAudioMsgBody(String msgBody, long length, int duration) {
		StringBuilder sBuilder = new StringBuilder("<audio src=");
		sBuilder.append("\"").append(msgBody).append("\"").append(" length=")
		.append("\"").append(length).append("\"").append(" format=")
		.append("\"").append("amr").append("\"").append(" duration=")
		.append("\"").append(String.valueOf(duration)).append("\"").append("></audio>");
		return sBuilder.toString( );
	}
	
	/**
	 * When the finger lifts after a talk long press, this switches flag to listen, stops the tick,
	 * hides the countdown and lets setImageButtonBackground save the clip. A release while flag is
	 * already listen does nothing. Returning false keeps the button's own long-click detection
	 * working.
	 */
	class MyClickListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction( )) {
			case MotionEvent.ACTION_UP:
				if(flag.equals("talk")) {
					flag  = "listen";
	        		handlerEQ.removeMessages(1);
	        		recordLastTimeView.setVisibility(View.GONE);
	        	   setImageButtonBackground();
				}
			}
			return false;
		}
    }
	
	/**
	 * Shows exactly the first two entries of the given list, which must hold at least two. The
	 * ArrayAdapter base is given no items, so the count and items come from lstDate.
	 */
	class MoreAdapter extends ArrayAdapter<ImageAndTextForSettings>
	{
		private List<ImageAndTextForSettings> itemsInfos;
		private List<ImageAndTextForSettings> lstDate = new ArrayList<ImageAndTextForSettings>();
		
		public MoreAdapter(Context context, List<ImageAndTextForSettings> itemsInfos)
		{
			super(context, 0);
			this.itemsInfos = itemsInfos;
			lstDate.add(this.itemsInfos.get(0));
			lstDate.add(this.itemsInfos.get(1));
		}
		
		@Override
        public int getCount()
		{
            return lstDate.size( );
        }
		
        @Override
        public ImageAndTextForSettings getItem(int position)
        {
            return lstDate.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	ImageAndTextForSettings itemsInfo = lstDate.get(position);
        	SettingsItemHolder holder = null;
            if (convertView == null)
            {
            	holder = new SettingsItemHolder(ConversationActivity.this);
                convertView = holder.view;
            } 
            else 
            {
            	// Recycled rows depend on their tag holding the SettingsItemHolder created for
            	// them.
            	holder = (SettingsItemHolder) convertView.getTag();
            }
            
            holder.textView.setText(ConversationActivity.this.getString(itemsInfo.getText()));
            holder.imageView.setBackgroundResource(itemsInfo.getIcon());
            return convertView;
        }
    }
	
	
	@Override
	protected int getLayout() {
		return R.layout.activity_conversation;
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("feedback");
	}
	
	/**
	 * Sends body through SendMessageTask for user 1. Once the task reports success, it re-enables
	 * the send button, works out the summary text, and updates or creates this user's type-5
	 * summary record for the conversation.
	 */
	private void sendMessage(final String body, final boolean isImage, final boolean isAudio,
			String serialId) {
		new SendMessageTask(this, 1, body, serialId) {
			@Override
			protected void onExecuteOk( ) {
				super.onExecuteOk( );
				mClicked = false;
				String content;
				// Images and voice get placeholder summaries. Only text is appended to the list
				// here, because image and audio rows were added before sending.
				if (isImage) {
					content = "[图片]";
				} else if (isAudio) {
					content = "[语音]";
				} else {
					content = body;
					updateMessageForSend(body);
				}
				try {
					// With a cached identity, the record is written directly. Otherwise the
					// identity is fetched and saved, and the same update-or-insert runs in that
					// callback.
					final IdentityInfo identityInfo = MingxinpianApp.dbUtils.findFirst(IdentityInfo.class, 
							WhereBuilder.b("userId", "=", 1));
					if (identityInfo != null) {
						
					
					// The lookup uses type 5, the signed-in user and contentId 1, so each
					// signed-in user keeps one summary row for this chat.
					MessageEntityInfo messageInfo = MingxinpianApp.dbUtils.findFirst(MessageEntityInfo.class,
							WhereBuilder.b("type", "=", 5).and("currentUserId", "=", PreferencesUtil.getMyId())
							.and("contentId", "=", 1));
					if (messageInfo != null) 
					{
						messageInfo.setContent(content);
						messageInfo.setDate(System.currentTimeMillis( ));
						messageInfo.setName(identityInfo.getDisplayName());
						messageInfo.setLogo(identityInfo.getMyLogo());
						
						// Only the four changed columns are written, and receiverManager is then
						// given the updated record.
						MingxinpianApp.dbUtils.update(messageInfo, "content", "date", "name", "logo");
						MessageModel.getInstance().receiverManager(ConversationActivity.this, messageInfo, null);
					} 
					else 
					{
						MessageEntityInfo messageInfo1 = new MessageEntityInfo();
						messageInfo1.setContent(content);
						messageInfo1.setContentId(String.valueOf(1));
						messageInfo1.setType(5);
						messageInfo1.setDate(System.currentTimeMillis( ));
						messageInfo1.setName(identityInfo.getDisplayName());
						messageInfo1.setLogo(identityInfo.getMyLogo());
						messageInfo1.setRead(true);
						messageInfo1.setCurrentUserId(PreferencesUtil.getMyId());
						// A new row gets a random UUID as its message id and is marked read.
						messageInfo1.setMessageId(UUID.randomUUID().toString());
						MingxinpianApp.dbUtils.save(messageInfo1);
						MessageModel.getInstance().receiverManager(ConversationActivity.this, messageInfo1, null);
					}
				  } else {
					  //开始请求用户详情
					  final String content1 = content;
					  AjaxParams params = new AjaxParams();
					  params.put("id", String.valueOf(1));
					  new BaseHttpExcutor(new BaseTask() {
							
							@Override
							public void onFailure(String strMsg, ProgressDialog dialog) {
								super.onFailure(strMsg, dialog);
							}
							
							@Override
							public void onSuccess(String result, ProgressDialog dialog)
									throws BaseException {
								super.onSuccess(result, dialog);
								ObjectMapper objectMapper = ParserUtil.getParserMapper();
								try {
									IdentityInfo[] identityInfo = objectMapper.readValue(result, IdentityInfo[].class);
									// Only the first identity in the returned array is stored and
									// used.
									MingxinpianApp.dbUtils.save(identityInfo[0]);
									MessageEntityInfo messageInfo = MingxinpianApp.dbUtils.findFirst(MessageEntityInfo.class,
											WhereBuilder.b("type", "=", 5).and("currentUserId", "=", PreferencesUtil.getMyId())
											.and("contentId", "=", 1));
									if (messageInfo != null) 
									{
										messageInfo.setContent(content1);
										messageInfo.setDate(System.currentTimeMillis( ));
										messageInfo.setName(identityInfo[0].getDisplayName());
										messageInfo.setLogo(identityInfo[0].getMyLogo());
										
										MingxinpianApp.dbUtils.update(messageInfo, "content", "date", "name", "logo");
										MessageModel.getInstance().receiverManager(ConversationActivity.this, messageInfo, null);
									} 
									else 
									{
										MessageEntityInfo messageInfo1 = new MessageEntityInfo();
										messageInfo1.setContent(content1);
										messageInfo1.setContentId(String.valueOf(1));
										messageInfo1.setType(5);
										messageInfo1.setDate(System.currentTimeMillis( ));
										messageInfo1.setName(identityInfo[0].getDisplayName());
										messageInfo1.setLogo(identityInfo[0].getMyLogo());
										messageInfo1.setRead(true);
										messageInfo1.setCurrentUserId(PreferencesUtil.getMyId());
										messageInfo1.setMessageId(UUID.randomUUID().toString());
										MingxinpianApp.dbUtils.save(messageInfo1);
										MessageModel.getInstance().receiverManager(ConversationActivity.this, messageInfo1, null);
									}
								} catch (Exception e) {
									e.printStackTrace();
									// Parse or database errors are rethrown wrapped in
									// BaseException.
									throw new BaseException(e);
								}
							}
						}).exutorForPost(ConversationActivity.this, UrlConfig.getUrlPath(UrlConfig.IDENTITY_INFO),
								params);
				  }
				} catch (DbException e) {
					// Database errors during the summary update are only logged; the message has
					// already been sent by then.
					e.printStackTrace();
				}
			}
		}.execute( );
	}
	
	/**
	 * Posts to the main thread to append the sent text as outgoing, scroll to it and clear the
	 * input. Clearing the input also disables the send button through textWatcher.
	 */
	private void updateMessageForSend(final String msgBody) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mMsgListAdapter.addMessage(msgBody, "to");
				mMsgListView.setSelection(mMsgListAdapter.getCount() - 1);
	            mEditMsg.setText(null);
			}
		});
	}
}
