/*
 * Records a low-quality camera video with sound into a new file of this app, previewed on the
 * surface view. Start and stop swap the two buttons. A non-null mediaRecorder marks a recording in
 * progress: stopRecording turns it into a result with the file path and the elapsed milliseconds,
 * and onPause drops it along with its file.
 */
package me.tenyears.chat.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Chronometer;
import android.widget.Toast;

import java.io.File;

import me.tenyears.chat.R;

/**
 * Records a video with the camera and microphone, and returns it: RESULT_OK with "path" and "dur"
 * (milliseconds). Leaving while recording drops the recording.
 */
public class RecorderVideoActivity extends Activity implements OnClickListener {
	private static final String TAG = "RecorderVideoActivity";

	private SurfaceView surfaceView;
	private View btnStart;
	private View btnStop;
	private Chronometer chronometer;
	private MediaRecorder mediaRecorder;
	private File videoFile;
	private long startTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder_activity);
		surfaceView = (SurfaceView) findViewById(R.id.mVideoView);
		// Newer Android versions ignore this type and set it themselves.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		btnStart = findViewById(R.id.recorder_start);
		btnStop = findViewById(R.id.recorder_stop);
		btnStart.setOnClickListener(this);
		btnStop.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnStart) {
			startRecording();
		} else if (v == btnStop) {
			stopRecording();
		}
	}

	private void startRecording() {
		// Falls back to internal storage when shared storage is unavailable.
		File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		if (dir == null) {
			dir = getFilesDir();
		}
		dir.mkdirs();
		videoFile = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
		mediaRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs the sources set before setProfile, and everything set before
			// prepare and start; reordering makes these calls throw.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
			mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
			mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			Log.e(TAG, "cannot record", e);
			releaseRecorder();
			videoFile.delete();
			Toast.makeText(this, R.string.hx_open_the_equipment_failure, Toast.LENGTH_SHORT).show();
			return;
		}
		// The chronometer shares the start time, so it shows the same elapsed time that
		// stopRecording returns.
		startTime = SystemClock.elapsedRealtime();
		chronometer.setBase(startTime);
		chronometer.start();
		btnStart.setVisibility(View.GONE);
		btnStop.setVisibility(View.VISIBLE);
	}

	private void stopRecording() {
		// Milliseconds since the start: stopping 12.3 s in gives 12300.
		int duration = (int) (SystemClock.elapsedRealtime() - startTime);
		chronometer.stop();
		try {
			// Stop is reachable only after a successful start, since the stop button shows only
			// then.
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// Stopped before any data was recorded: there is no video.
			Log.e(TAG, "nothing recorded", e);
			releaseRecorder();
			videoFile.delete();
			btnStop.setVisibility(View.GONE);
			btnStart.setVisibility(View.VISIBLE);
			return;
		}
		// The recorder is released before finishing, which frees the camera.
		releaseRecorder();
		Intent result = new Intent();
		result.putExtra("path", videoFile.getAbsolutePath());
		result.putExtra("dur", duration);
		setResult(RESULT_OK, result);
		finish();
	}

	private void releaseRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			// Nulled so that onPause sees no recording in progress.
			mediaRecorder = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving mid-recording releases the recorder and deletes the file; back on this screen,
		// the user starts over.
		if (mediaRecorder != null) {
			chronometer.stop();
			releaseRecorder();
			videoFile.delete();
			btnStop.setVisibility(View.GONE);
			btnStart.setVisibility(View.VISIBLE);
		}
	}
}
