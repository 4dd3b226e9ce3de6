/*
 * Plays a tutorial video bundled in the app's raw resources, in portrait, and closes with a fade.
 * Playback starts as soon as the view is set up. The custom media controller is attached only once
 * the player reports the video size. Pausing the screen stops playback, and nothing here restarts
 * it.
 */
package com.beltavel.addleads;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.beltavel.addleads.utils.EnhancedMediaController;

public class TutorialVideoActivity extends AppCompatActivity {

	VideoView tutorialVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tutorial_video);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		showTutorialVideo();
	}

	public void showTutorialVideo() {
		tutorialVideoView = findViewById(R.id.tutorial_videoview);
		// Places the video surface above the window, so other views do not cover it.
		tutorialVideoView.setZOrderOnTop(true);
		// Builds an android.resource URI from the package name and the raw resource id.
		String path = "android.resource://" + getPackageName() + "/" + R.raw.tutorial_video;
		tutorialVideoView.setVideoURI(Uri.parse(path));

		// Attach the media controller once the video size is known
		tutorialVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// A new controller is created on every size report and anchored to the frame
				// layout that holds the video.
				mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
						FrameLayout frameLayout = findViewById(R.id.tutorial_videoview_framelayout);
						MediaController mediaController = new EnhancedMediaController(
								TutorialVideoActivity.this, frameLayout);
						tutorialVideoView.setMediaController(mediaController);
						mediaController.setAnchorView(findViewById(R.id.tutorial_videoview_framelayout));
					}

				});
			}
		});
		tutorialVideoView.requestFocus();

		tutorialVideoView.start();
	}

	public void closeTutorial(View view) {
		finish();
		// Called right after finish, so the closing transition uses the fade animations.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen the same way the close button does.
		closeTutorial(null);
	}

	@Override
	protected void onPause() {
		// Playback is stopped rather than paused, and this class has no code that starts it again
		// when the screen returns.
		tutorialVideoView.stopPlayback();
		super.onPause();
	}

}
