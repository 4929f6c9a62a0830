/*
 * Opens a local video file named by the launching intent and starts it playing at once in a
 * VideoView, with a MediaController attached for pause and seek.
 */
package me.tenyears.chat.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import me.tenyears.chat.R;

/**
 * Plays a chat video (extra "localpath", a file path) with the usual controls.
 */
public class ShowVideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showvideo_activity);
		VideoView videoView = (VideoView) findViewById(R.id.mVideoView);
		videoView.setMediaController(new MediaController(this));
		String path = getIntent().getStringExtra("localpath");
		// Without the extra the view stays empty: nothing plays and no error is shown.
		if (path != null) {
			videoView.setVideoPath(path);
			videoView.start();
		}
	}
}
