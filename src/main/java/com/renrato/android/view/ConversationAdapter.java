/*
 * Binds a chat conversation to a list: each MessageInfo becomes a row inflated from a left or
 * right layout by its direction, showing an image, an audio bar or text, an avatar, and a time
 * header after a long enough gap. Clicking a row opens the image viewer or plays the audio clip,
 * which is kept under external storage with the MD5 of its link as file name and is downloaded
 * first when that file is missing. Long clicks open an options dialog handled by OnMessageClick.
 * Playback, pause and click handling share one MediaPlayer field and remember which icon is
 * animating, so a second click can stop the clip and reset that icon.
 */
package com.renrato.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.ViewImageActivity;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.task.DownloadAudioTask;
import com.renrato.android.task.TaskManager;
import com.renrato.android.util.FileUtil;
import com.renrato.android.util.ImageUtil;
import com.renrato.android.util.TextUtil;
import com.renrato.type.MessageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

@SuppressWarnings("unused")
public class ConversationAdapter extends BaseAdapter {

	/**************************************************************
	 * constants
	 **************************************************************/	
	/**
	 * Capacity of the MD5 cache.
	 */
	public final static int MD5_CACHE_CAPACITY = 50;
	
	/**
	 * Gap between two messages after which the send time is shown again
	 */
	private final static long SECONDS_BETWEEN_MESSAGES = 15 * 60 * 1000;
	
	/**************************************************************
	 * members
	 **************************************************************/	
	private int mUserId = -1;
	private List<MessageInfo> mMsgList;
	private Context mContext;
	/**
	 * Resolved lazily on the first audio click and reused for later clicks; download is the audio
	 * cache folder inside externalFolder.
	 */
	private File externalFolder,download;  
	/**
	 * Holds the most recent player; each playAudio call overwrites it, and pause and the failure
	 * paths release it and set it to null.
	 */
	private MediaPlayer mediaPlayer;
	private String mMyHeadImage;
	/**
	 * Created once in the constructor; doGetMd5 locks on it because reset, update and digest share
	 * its internal state.
	 */
	private MessageDigest digest;
	private Bitmap mUserBitmap;
	/**
	 * Together with mAudioIsMe, records the icon of the clip now playing, so a later click can
	 * restore it to the right or left static drawable.
	 */
	private ImageView mAudioImageView;
	private AnimationDrawable animationDrawable;
	private boolean mAudioIsMe;
	/**
	 * Only one download runs at a time; while it is RUNNING, clicks on missing clips start
	 * nothing.
	 */
	private DownloadAudioTask downloadAudioTask;
	//来自
	private final int MESSAGE_FROM = 0;
	//去往
	private final int MESSAGE_TO = 1;
	/**
	 * Every download task is registered here, even when execute threw.
	 */
	TaskManager taskManager = new TaskManager();
	/**
	 * The third constructor argument makes the map access-ordered, so each get moves an entry to
	 * the end and removeEldestEntry drops the least recently used one. The map is static, so all
	 * adapters share it.
	 */
	private static final LinkedHashMap<String, String> md5Dictionary = new LinkedHashMap<String, String>(
			MD5_CACHE_CAPACITY, 0.75f, true) {

		@Override
		protected boolean removeEldestEntry(
				java.util.Map.Entry<String, String> eldest) {
			// With capacity 50, inserting a 51st link evicts the link that was read or written
			// least recently, keeping the size at 50.
			return size() > MD5_CACHE_CAPACITY;
		}

	};
	
	/**
	 * Starts with an empty list, so getCount works before setmessageList; initializeMd5sum throws
	 * a RuntimeException if MD5 is unavailable.
	 */
	public ConversationAdapter(Context c ) {

		mContext = c;
		mMsgList = new ArrayList<MessageInfo>();
		initializeMd5sum();

	}
	
	/**
	 * Keeps the caller's list itself, so later addMessage and clear calls change that same list.
	 */
	public void setmessageList(List<MessageInfo> messageInfos) {
		mMsgList = messageInfos;
		this.notifyDataSetChanged();
	}
	
	public void clearMessageList() {
		if (mMsgList != null) {
			mMsgList.clear();
			this.notifyDataSetChanged();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return mMsgList.size();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int arg0) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int arg0) {
		return 0;
	}

	
	private void removeItem(MessageInfo messageInfo) {
		mMsgList.remove(messageInfo);
		notifyDataSetChanged();
	}

	private void clear() {
		mMsgList.clear();
		notifyDataSetChanged();
	}
	/**
	 * Cached child views of one row, stored as the row's tag; direction records which layout was
	 * inflated.
	 */
	private class ViewHolder {
		public boolean isMe;
		public TextView textBody = null;
		public TextView textTime = null;
		public ImageView imageBody = null;
		public ImageView userImage = null;
		public LinearLayout leftRegion = null;
		public String direction = null;
		public LinearLayout audio = null;
		public ImageView audioImageView = null;
		public TextView audioDuration = null;		
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageInfo msg = mMsgList.get(position);

		ViewHolder holder = null;
		View _convertView = null;

		// we doesn't re-use existing view, if the direction of the message is
		// different

		if (convertView != null) {
			// A recycled row is reused only when its stored direction equals this message's;
			// otherwise holder stays null and a fresh row is inflated below.
			if (((ViewHolder) convertView.getTag()).direction
					.equals(msg.getDirection())) {
				_convertView = convertView;
				holder = (ViewHolder) _convertView.getTag();
			}
		}

		if (null == holder) {
			holder = new ViewHolder();

			// Any direction other than "from" gets the right-hand layout and counts as the user's
			// own message.
			if (msg.getDirection().compareTo("from") == 0) {
				_convertView = View.inflate(mContext,
						R.layout.message_item_left, null);
				holder.isMe = false;
			} else {
				_convertView = View.inflate(mContext,
						R.layout.message_item_right, null);
				holder.isMe = true;
			}
				
			holder.textBody = (TextView) _convertView
					.findViewById(R.id.msg_item_body);
			holder.textTime = (TextView) _convertView
					.findViewById(R.id.msg_item_time);
			holder.imageBody = (ImageView) _convertView
					.findViewById(R.id.msg_item_image);
			holder.leftRegion = (LinearLayout) _convertView
					.findViewById(R.id.left_region);

			holder.userImage = (ImageView) _convertView
					.findViewById(R.id.user_image);
            // Both layouts are searched with the left_* ids, so each layout must define them for
            // the audio views to be found.
            holder.audio = (LinearLayout) _convertView.findViewById(R.id.left_audio);
            holder.audioImageView = (ImageView)_convertView.findViewById(R.id.left_audio_image_view);
            holder.audioDuration = (TextView)_convertView.findViewById(R.id.left_time_text);
			holder.direction = msg.getDirection();
			_convertView.setTag(holder);
			
			
		}
		// Listeners are recreated on every bind because a recycled row may now show a different
		// message and audio icon.
		holder.leftRegion.setOnClickListener(new OnTypeLetterClickListener(msg,holder.audioImageView,holder.isMe));
		
		holder.leftRegion.setOnLongClickListener(new OnTypeLetterLongClickListener(msg));

		// Image link wins over audio link, and audio over text; exactly one of the three body
		// views ends up visible.
		if (!TextUtils.isEmpty(msg.getImageLink())) {
			holder.imageBody.setVisibility(View.VISIBLE);
			holder.textBody.setVisibility(View.GONE);
			holder.audio.setVisibility(View.GONE);
			MingxinpianApp.getFinalBitmap().display(holder.imageBody,msg.getImageLink());
		}else if(!TextUtils.isEmpty(msg.getAudioLink())){
			holder.audio.setVisibility(View.VISIBLE);
			holder.imageBody.setVisibility(View.GONE);
			holder.textBody.setVisibility(View.GONE);
			// The localized time_format pattern is filled with the voice duration as text.
			holder.audioDuration.setText(String.format(MingxinpianApp.getLocalization().getLanguage("time_format"),String.valueOf(msg.getChatVoiceTime())));
		}else {

			holder.imageBody.setVisibility(View.GONE);
			holder.textBody.setVisibility(View.VISIBLE);
			holder.audio.setVisibility(View.GONE);
			// userId is empty, so the body reaches strToImage unchanged.
			String userId = "";
			holder.textBody.setText(FileUtil.strToImage(userId + msg.getBody(),mContext));			
		}
		if (holder.isMe) {
			// The user's own avatar address is looked up once and then reused for every own row.
			if (null == mMyHeadImage) {
				mMyHeadImage = MingxinpianApp.getUserIdentityProvider().getCurrentIdentity().getMyLogo();
			}
			MingxinpianApp.getFinalBitmap().display(holder.userImage,mMyHeadImage,MingxinpianApp.identityDefluat,MingxinpianApp.identityDefluat);
		}else{
			// The other party always gets the bundled logo, decoded once and shared by all rows.
			if(null == mUserBitmap){
				mUserBitmap = ImageUtil.readBitmap(mContext, R.drawable.renrato_new_logo);
			}
			holder.userImage.setImageBitmap(mUserBitmap);
		}
		// The first row always shows the time; position - 1 is read only when position is not 0.
		// Example: previous message at 10:00, this one at 10:20, gap 20 minutes, header shown; at
		// 10:10 it is hidden.
		if (position == 0 || isShowDateText(msg, mMsgList.get(position - 1))) {
			// The default pattern and locale are used.
			SimpleDateFormat dateFormat = new SimpleDateFormat();
			String dateString = dateFormat.format(msg.getSendTime());
			holder.textTime.setVisibility(View.VISIBLE);
			holder.textTime.setText(dateString);
		}else {
			holder.textTime.setVisibility(View.GONE);
		}

		return _convertView;
	}

	

	/**
	 * SECONDS_BETWEEN_MESSAGES is in milliseconds (15*60*1000 = 900000); the test is strict, so a
	 * gap of exactly 15 minutes shows no header, and a null message gives false.
	 */
	private boolean isShowDateText(MessageInfo curMsg, MessageInfo preMsg) {
		if (curMsg != null && preMsg != null) {
			long interval = curMsg.getSendTime().getTime()
					- preMsg.getSendTime().getTime();
			if (interval > SECONDS_BETWEEN_MESSAGES) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 设置当前的用户id
	 * @param userId
	 */
	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	/**
	 * Ignores an empty body or a direction other than "from" or "to"; the new message is stamped
	 * with the current time.
	 */
	public void addMessage(String msgBody, String direction) {
		if (TextUtils.isEmpty(msgBody)
				|| !(direction.equals("from") || direction.equals("to"))) {
			return;
		}

		MessageInfo msgInfo = new MessageInfo();
		msgInfo.setBody(msgBody);
		msgInfo.setDirection(direction);
		msgInfo.setSendTime(new Date());
		mMsgList.add(msgInfo);
		notifyDataSetChanged();
	}
	public void addMessage(MessageInfo messageInfo) {
		mMsgList.add(messageInfo);
		notifyDataSetChanged();
	}

	/**
	 * Two view types, matching MESSAGE_FROM and MESSAGE_TO, let the list recycle rows only within
	 * the same direction.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	public int getItemViewType(int position) {
		return mMsgList.get(position).getDirection().compareTo("from") == 0 ? MESSAGE_FROM
				: MESSAGE_TO;
	}
	
	/**
	 * Computes the hash on a cache miss and stores it under the map lock; a hit also refreshes the
	 * entry's recency.
	 */
	private String getMd5(String url) {
		String md5sum = md5Dictionary.get(url);
		if (md5sum == null) {

			md5sum = doGetMd5(url);
			synchronized (md5Dictionary) {
				md5Dictionary.put(url, md5sum);
			}
		}
		return md5sum;
	}
	/**
	 * Hashes the link's bytes in the platform default charset; reset clears any earlier input
	 * first.
	 */
	public String doGetMd5(String url) {
		synchronized (digest) {
			digest.reset();
			digest.update(url.getBytes());
			String hashed = getHashString(digest);
			return hashed;
		}
	}

	private void initializeMd5sum() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			throw new RuntimeException("No MD5 algorithm.");
		}
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first; masking with 0xf drops sign
	 * extension, so byte -1 gives "ff" and 0x0a gives "0a". An MD5 digest thus yields 32
	 * characters.
	 */
	private String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();

		for (byte b : digest.digest()) {
			builder.append(Integer.toHexString((b >> 4) & 0xf));
			builder.append(Integer.toHexString(b & 0xf));
		}

		return builder.toString();
	}
	/**
	 * which is the index into the getOtherMessageOptions list: for image or audio messages 0
	 * deletes and 1 deletes all; for text 0 copies the body, 1 deletes and 2 deletes all.
	 */
	private class OnMessageClick implements DialogInterface.OnClickListener{
		private MessageInfo mi;
		private boolean isImage;
		
		public OnMessageClick(MessageInfo xmppMessage , boolean isImage){
			mi = xmppMessage;
			this.isImage = isImage;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (isImage) {
				switch (which) {
				case 0:
					deleteMessage();
					break;
				case 1:
					deleteMessageAll();
					break;

				default:
					break;
				}
			}else{
				switch (which) {
				case 0:
					TextUtil.getClipBoard(mContext).setText(mi.getBody());
					break;
				case 1:
					deleteMessage();
					break;
				case 2:
					deleteMessageAll();
					break;
				default:
					break;
				}
			}
		}
		
		private void deleteMessage(){
			if (mi.getMessageId() != 0) {
				String.valueOf(mi.getMessageId());
			}else{
				mi.getSerialId();
			}
		}
		
		private void deleteMessageAll(){
		}
	}

	/**
	 * Plays a cached file, swaps the icon to the direction's animation, and on completion releases
	 * the player and restores the static icon. The stream is closed once the player is prepared;
	 * on any exception it is closed and the player released.
	 */
	private void playAudio(File PFile ,final  ImageView imageView,final boolean isMe){
		mediaPlayer = new MediaPlayer();
		FileInputStream fis = null;
	    try {  
			fis = new FileInputStream(PFile);
	    	mediaPlayer.reset();  
	    	mediaPlayer.setDataSource(fis.getFD());
	    	mediaPlayer.prepare();
	    	mediaPlayer.setLooping(false);
	    	mediaPlayer.start();
	    	fis.close();
	    	mAudioImageView = imageView;
	    	mAudioIsMe = isMe;
			if (isMe) {
				imageView.setImageResource(R.anim.voice_to_icon_anim);
			}else{
				imageView.setImageResource(R.anim.voice_from_icon_anim);
			}
	        // The anim resource must yield an AnimationDrawable; any other drawable fails the
	        // cast, which the catch below handles.
	        this.animationDrawable = (AnimationDrawable) imageView.getDrawable();
	        this.animationDrawable.start();
	    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mediaPlayer.release();
					if (isMe) {
						imageView.setImageResource(R.drawable.right_audio);
					}else{
						imageView.setImageResource(R.drawable.left_audio);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	
	/**
	 * Streams straight from the link; used when no external storage directory is available.
	 */
	private void playAudio(Uri uri ,final  ImageView imageView,final boolean isMe){
		mediaPlayer = new MediaPlayer();
	    try {  
	    	mediaPlayer.setDataSource(mContext,uri );   
	    	mediaPlayer.prepare();
	    	mediaPlayer.setLooping(false);
	    	mediaPlayer.start();
	    	mAudioImageView = imageView;
	    	mAudioIsMe = isMe;
			if (isMe) {
				imageView.setImageResource(R.anim.voice_to_icon_anim);
			}else{
				imageView.setImageResource(R.anim.voice_from_icon_anim);
			}
	    	
	        this.animationDrawable = (AnimationDrawable) imageView.getDrawable();
	        this.animationDrawable.start();
	    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mediaPlayer.release();
					if (isMe) {
						imageView.setImageResource(R.drawable.right_audio);
					}else{
						imageView.setImageResource(R.drawable.left_audio);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	
	/**
	 * If stop throws, the exception is printed and release and the null reset are skipped.
	 */
	public void pause(){
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	class  OnTypeLetterClickListener implements View.OnClickListener{  
		 private MessageInfo xmppMessage;
		 private ImageView audioImageView;
		 private boolean isMe;
		 private OnTypeLetterClickListener(MessageInfo xmppMessage ,ImageView audioImageView,boolean isMe) {
			 this.xmppMessage = xmppMessage;
			 this.audioImageView = audioImageView;
			 this.isMe =isMe;
		 }
		@Override
		public void onClick(View v) {
			 // Image messages open the viewer with the link passed as the "image_url" extra.
			 if(xmppMessage.getImageLink()!=null){
					Intent intent = new Intent(mContext,ViewImageActivity.class);
					intent.putExtra("image_url",xmppMessage.getImageLink());
					mContext.startActivity(intent);							 
			 }
			 
			if (xmppMessage.getAudioLink() != null) {
				// A click while audio is playing acts as a stop toggle: it ends playback, resets
				// the icon of the clip that was playing, and returns without starting another.
				if (mediaPlayer != null) {
					try {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
							mediaPlayer.release();
							if (mAudioIsMe) {
								mAudioImageView.setImageResource(R.drawable.right_audio);
							}else{
								mAudioImageView.setImageResource(R.drawable.left_audio);
							}
							return ;
						}	
					} catch (Exception e) {
						e.printStackTrace();
					}		
				}
				if (externalFolder == null) {
					externalFolder = MingxinpianApp.getInstance().getExternalStorageDirectory();
				}
				if (externalFolder != null) {
					if (download == null) {
						download = new File(externalFolder,"mingxinpian_audio");  
					}
					try {
						// Creates the folder with any parents; a failure is only printed and the
						// lookup continues.
						FileUtils.forceMkdir(download);
					} catch (IOException e) {
						e.printStackTrace();
					}		
					// The same link always maps to the same file name, so a clip downloaded once
					// is replayed from disk without another download.
					File PFile = new File(download,getMd5(xmppMessage.getAudioLink())); 
					if (PFile.exists()) {
						playAudio(PFile,audioImageView,isMe);
					}else{
						if (downloadAudioTask != null && downloadAudioTask.getStatus() == AsyncTask.Status.RUNNING) {
							// a download is already in progress
						}else{
							downloadAudioTask = new DownloadAudioTask(mContext, xmppMessage.getAudioLink(), PFile) {

								@Override
								protected void onExecuteOk() {
									// Once the download finishes, the clip plays with this click's
									// icon and direction.
									playAudio(getAudioFile(),audioImageView,isMe);
								}
							};
							try {
								downloadAudioTask.execute();
							} catch (Exception e) {
								
							}finally{
								// Runs even when execute threw, so every created task is
								// registered.
								taskManager.addTask(downloadAudioTask);
							}
						}
					}
				}else{
					playAudio(Uri.parse(xmppMessage.getAudioLink()), audioImageView, isMe);
				}

			}    
		}
		     
	} 
	class  OnTypeLetterLongClickListener implements View.OnLongClickListener{
		 private MessageInfo xmppMessage;
		 private OnTypeLetterLongClickListener(MessageInfo xmppMessage) {
			 this.xmppMessage = xmppMessage;
		 }
		@Override
		public boolean onLongClick(View v) {
			boolean isImage = false;
			// Image and audio messages get the shorter option list without the copy item; text
			// messages get the full list.
			if (xmppMessage.getImageLink() != null || xmppMessage.getAudioLink() != null) {
				isImage = true;
			}
			new AlertDialog.Builder(mContext).setItems(TextUtil.getOtherMessageOptions(isImage), new OnMessageClick(xmppMessage,isImage)).create().show();
			
			// Returning true consumes the long click, so the click listener does not also run
			// when the press ends.
			return true;
		}
		      
	    
	}  
}
