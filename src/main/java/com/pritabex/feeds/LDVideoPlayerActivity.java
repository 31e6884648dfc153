/*
 * Plays the video whose address arrives in the launching intent's "videourl" extra. The initUI
 * hook reads that extra and finds the views, then loadVideo attaches a media controller and shows
 * a spinning wheel until the player is prepared and starts. onPause stores the playback position
 * and pauses; onResume seeks back to it and resumes.
 */
package com.pritabex.feeds;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.todddavies.components.progressbar.ProgressWheel;

public class LDVideoPlayerActivity extends LDCommonActivity {

	/**
	 * Position in milliseconds taken in onPause and restored in onResume; it is held only in this
	 * instance, so a recreated activity starts again from 0.
	 */
	private int stopPosition;
	
	private VideoView mVideoView;
	private ProgressWheel loadVideoProgressWheel;
	
	private String videoFilePath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplayer);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// mVideoView stays null until initUI has run, so pause or resume before that point does
		// nothing.
		if (mVideoView != null) {
			stopPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mVideoView != null) {
			mVideoView.seekTo(stopPosition);
			mVideoView.start();
		}
	}
	
	
	private void initData() {
		videoFilePath = this.getIntent().getStringExtra("videourl");
	}
	
	
	private void loadVideo() {
		// The wheel spins from here until onPrepared hides it; if preparation never completes, it
		// keeps spinning.
		loadVideoProgressWheel.setVisibility(View.VISIBLE);
		loadVideoProgressWheel.spin();
		try {
			MediaController mediacontroller = new MediaController(this);
			mediacontroller.setAnchorView(mVideoView);
			mVideoView.setMediaController(mediacontroller);
			Uri video = Uri.parse(videoFilePath);
			mVideoView.setVideoURI(video);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mVideoView.requestFocus();
		
		mVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loadVideoProgressWheel.stopSpinning();
				loadVideoProgressWheel.setVisibility(View.GONE);
				mVideoView.start();
			}
		});
	}
	
	
	@Override
	protected void initUI() {
		// initData must come first, because loadVideo parses the videoFilePath it sets.
		initData();
		mVideoView = findViewById(R.id.videoview_video);
		loadVideoProgressWheel = findViewById(R.id.progresswheel_loadvideo);
		loadVideo();
		
	}

	@Override
	public boolean supportOffline() {
		return false;
	}



	
}
