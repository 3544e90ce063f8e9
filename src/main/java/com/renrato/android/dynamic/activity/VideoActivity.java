/*
 * Receives its videos through static fields set by startVideoActivity. onCreate then wires a
 * VideoView with a media controller and three listeners, and plays index 0. position holds the
 * current index, and the completion listener moves it forward. The spinner shows from each start
 * until the player is prepared or fails. The type passed at start decides whether the local file
 * path or the url is played.
 */
package com.renrato.android.dynamic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.renrato.android.R;
import com.renrato.android.dynamic.activity.PreviewPicActivity.PhotoType;
import com.renrato.android.dynamic.bean.VideoInfo;
import com.renrato.android.util.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the given videos one after another. Local videos play from their file, url videos from
 * their address.
 */
public class VideoActivity extends Activity {

	/**
	 * 要播放的视频
	 */
	private static List<VideoInfo> videoInfos = new ArrayList<VideoInfo>();
	/**
	 * 视频的类型
	 */
	private static PhotoType photoType;

	private VideoView videoView;
	private ProgressBar progressBar;
	/**
	 * 当前视频的索引
	 */
	private int position;

	/**
	 * The videos travel through static fields, as in PreviewPicActivity, so they are set before
	 * the activity is created.
	 */
	public static void startVideoActivity(Context context, List<VideoInfo> urls, PhotoType photoType) {
		Intent intent = new Intent(context, VideoActivity.class);
		// Cleared first so videos from an earlier start do not linger. A null list leaves it
		// empty, and onCreate then finishes at once.
		videoInfos.clear();
		if (urls != null) {
			videoInfos.addAll(urls);
		}
		VideoActivity.photoType = photoType;
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_layout);
		videoView = (VideoView) findViewById(R.id.buffer);
		progressBar = (ProgressBar) findViewById(R.id.probar);

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
			}
		});
		// When one video ends the next one starts; the last one stays on screen.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (position + 1 < videoInfos.size()) {
					playVideo(position + 1);
				}
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				progressBar.setVisibility(View.GONE);
				WidgetUtil.ToastMessage(VideoActivity.this, "无法播放该视频");
				// Returning true marks the error as handled, so the player neither shows its own
				// dialog nor calls the completion listener.
				return true;
			}
		});

		if (videoInfos.isEmpty()) {
			finish();
		} else {
			playVideo(0);
		}
	}

	private void playVideo(int index) {
		position = index;
		VideoInfo videoInfo = videoInfos.get(index);
		String path = photoType == PhotoType.local ? videoInfo.getVideoPath() : videoInfo.getUrl();
		// With no path nothing plays, so the spinner stays hidden and no completion arrives to
		// move on to the next video.
		if (path == null) {
			WidgetUtil.ToastMessage(this, "无法播放该视频");
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
		videoView.setVideoURI(Uri.parse(path));
		videoView.start();
	}

	@Override
	protected void onDestroy() {
		// Stops playback and releases the player before the activity goes.
		videoView.stopPlayback();
		super.onDestroy();
	}
}
