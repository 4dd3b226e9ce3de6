package com.beltavel.addleads;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.beltavel.addleads.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Records an audio note from the microphone into the file named by the "fileuri" extra (a file
 * path), as MPEG-4 with AAC. Record starts, stop ends a recording; recording again replaces it.
 * Save returns RESULT_OK once a recording was made; cancel and back return RESULT_CANCELED.
 * RECORD_AUDIO is asked for at start when it is not granted yet.
 */
public class AudioRecordActivity extends Activity {

	private static final int REQUEST_CODE_RECORD_AUDIO_PERMISSION = 201;

	private String filePath;
	private MediaRecorder recorder;
	private boolean hasRecording = false;
	private TextView statusTextView;
	private Button recordButton, stopButton, saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((AddLeadsApplication) getApplication()).applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_record);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Log.v("AddLeads", "AudioRecordActivity::onCreate()");

		filePath = getIntent().getStringExtra("fileuri");
		if (filePath == null) {
			Log.e("AddLeads", "AudioRecordActivity started without fileuri");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		statusTextView = findViewById(R.id.audio_record_status);
		recordButton = findViewById(R.id.audio_record_record_button);
		stopButton = findViewById(R.id.audio_record_stop_button);
		saveButton = findViewById(R.id.audio_record_save_button);
		updateViews();

		if (!hasRecordPermission()) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO_PERMISSION);
		}
	}

	private boolean hasRecordPermission() {
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode != REQUEST_CODE_RECORD_AUDIO_PERMISSION)
			return;
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Utils.note(this, getString(R.string.audio_record_no_permission));
		}
		updateViews();
	}

	public void startRecording(View view) {
		if (recorder != null)
			return;
		if (!hasRecordPermission()) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO_PERMISSION);
			return;
		}
		// A new recording replaces an earlier one in the same file.
		hasRecording = false;
		MediaRecorder newRecorder = new MediaRecorder();
		try {
			newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			newRecorder.setOutputFile(filePath);
			newRecorder.prepare();
			newRecorder.start();
		} catch (IOException | RuntimeException e) {
			Log.e("AddLeads", "AudioRecordActivity: starting the recorder failed: " + e);
			newRecorder.release();
			Utils.note(this, getString(R.string.audio_record_failed));
			updateViews();
			return;
		}
		recorder = newRecorder;
		Log.v("AddLeads", "AudioRecordActivity: recording to " + filePath);
		updateViews();
	}

	public void stopRecording(View view) {
		finishRecording();
		updateViews();
	}

	/**
	 * Stops and releases a running recorder. MediaRecorder.stop throws when nothing usable was
	 * recorded (stopped right after start); that recording is dropped.
	 */
	private void finishRecording() {
		if (recorder == null)
			return;
		try {
			recorder.stop();
			hasRecording = true;
		} catch (RuntimeException e) {
			Log.e("AddLeads", "AudioRecordActivity: recording too short or failed: " + e);
			new File(filePath).delete();
			hasRecording = false;
			Utils.note(this, getString(R.string.audio_record_failed));
		}
		recorder.release();
		recorder = null;
	}

	public void saveRecording(View view) {
		finishRecording();
		if (!hasRecording) {
			Utils.note(this, getString(R.string.audio_record_nothing_recorded));
			updateViews();
			return;
		}
		setResult(RESULT_OK);
		finish();
	}

	public void cancelRecording(View view) {
		finishRecording();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		cancelRecording(null);
	}

	@Override
	protected void onPause() {
		// The microphone is not kept while the screen is away; what was recorded so far is kept.
		if (recorder != null) {
			finishRecording();
			updateViews();
		}
		super.onPause();
	}

	private void updateViews() {
		boolean recording = recorder != null;
		recordButton.setEnabled(!recording);
		stopButton.setEnabled(recording);
		saveButton.setEnabled(!recording);
		if (recording)
			statusTextView.setText(R.string.audio_record_status_recording);
		else if (hasRecording)
			statusTextView.setText(R.string.audio_record_status_recorded);
		else
			statusTextView.setText(R.string.audio_record_status_ready);
	}
}
