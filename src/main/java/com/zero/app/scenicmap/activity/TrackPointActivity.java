/*
 * Edits a track point received under "DATA" and returns it to the caller. Text and the recommend
 * box are copied into the point only when OK is tapped, while a new photo or voice note is written
 * into the point as soon as it is picked or recorded. Recording lasts while the record button is
 * held: touch down makes a temp file and starts the recorder, and touch up stops it and measures
 * the take. Playback uses one player at a time, released before each new play and on destroy.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.TrackPoint;
import com.zero.app.scenicmap.util.BitmapUtils;
import com.zero.app.scenicmap.util.FileCache;
import com.zero.app.scenicmap.util.MyToast;

import java.io.File;

/**
 * Edits one track point ("DATA", at "INDEX"): its text, its photo (through SelectPicPopupWindow),
 * a voice note recorded while the button is held (AMR, as RandomPkActivity records) and the
 * recommend mark. Saving hands back "INDEX" and the point; deleting hands back "INDEX" alone.
 */
public class TrackPointActivity extends BaseActivity implements View.OnClickListener {

	private static final int PICK_PIC = 1;
	/**
	 * Changed in place by every edit; the caller only sees it through the result of OK.
	 */
	private TrackPoint point;
	private View backBtn, okBtn, deleteBtn, recordBtn, voiceLayout, playBtn, voiceDeleteBtn;
	private ImageView imageIv;
	private EditText contentEt;
	private TextView voiceTimeTv;
	private CheckBox recommendCb;
	/**
	 * Non-null only between a successful start and the stop on touch up; stopRecording reads null
	 * as "nothing to stop".
	 */
	private MediaRecorder mediaRecorder;
	private MediaPlayer mPlayer;
	/**
	 * File of the latest take; a new one is made on each press.
	 */
	private File audioFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_point);
		point = (TrackPoint) getIntent().getSerializableExtra("DATA");
		((TextView) findViewById(R.id.title)).setText(R.string.track_point);
		backBtn = findViewById(R.id.back_button);
		okBtn = findViewById(R.id.ok_button);
		deleteBtn = findViewById(R.id.delete_button);
		imageIv = (ImageView) findViewById(R.id.image);
		playBtn = findViewById(R.id.voice_play);
		voiceDeleteBtn = findViewById(R.id.voice_delete);
		// The record button is not in this list: it reacts to touches, not clicks.
		for (View v : new View[] { backBtn, okBtn, deleteBtn, imageIv, playBtn, voiceDeleteBtn }) {
			v.setOnClickListener(this);
		}
		contentEt = (EditText) findViewById(R.id.content);
		contentEt.setText(point.content);
		recommendCb = (CheckBox) findViewById(R.id.recommend);
		recommendCb.setChecked(point.recommend);
		voiceLayout = findViewById(R.id.voice_layout);
		voiceTimeTv = (TextView) findViewById(R.id.voiceTimeTv);
		recordBtn = findViewById(R.id.recordBtn);
		recordBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startRecording();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					stopRecording();
				}
				// Returning true consumes ACTION_DOWN, which is needed for this listener to
				// receive the matching ACTION_UP.
				return true;
			}
		});
		showImage();
		showVoice();
	}

	private void showImage() {
		if (TextUtils.isEmpty(point.image)) {
			imageIv.setImageResource(R.drawable.loading4);
		} else if (point.image.contains("http://")) {
			ImageLoader.getInstance().displayImage(point.image, imageIv);
		} else {
			imageIv.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(point.image, 720));
		}
	}

	private void showVoice() {
		// The voice row is hidden when the point has no voice path.
		voiceLayout.setVisibility(TextUtils.isEmpty(point.voice) ? View.GONE : View.VISIBLE);
		voiceTimeTv.setText(point.voiceDuration + "秒");
	}

	private void startRecording() {
		try {
			// The calls below follow the order MediaRecorder requires: source, format, encoder,
			// output file, prepare, start.
			audioFile = File.createTempFile("record_", ".amr", FileCache.getStorageDir());
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// Cleared so that the touch-up call to stopRecording returns at once instead of
			// stopping a recorder that never started.
			mediaRecorder = null;
			MyToast.show(this, "无法生成录音文件", Toast.LENGTH_SHORT, Gravity.BOTTOM);
		}
	}

	/**
	 * The take's length is read from a player prepared on it; under one second it is dropped.
	 */
	private void stopRecording() {
		if (mediaRecorder == null) {
			return;
		}
		try {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(audioFile.getAbsolutePath());
			player.prepare();
			// Integer division drops the fraction: 1900 ms gives 1, and 900 ms gives 0, so that
			// take is discarded.
			int duration = player.getDuration() / 1000;
			player.release();
			if (duration == 0) {
				audioFile.delete();
				MyToast.show(this, "录音不能少于1秒", Toast.LENGTH_SHORT, Gravity.BOTTOM);
				return;
			}
			// Only a take of at least one second replaces the point's voice; the path of the
			// previous take is simply overwritten.
			point.voice = audioFile.getAbsolutePath();
			point.voiceDuration = duration;
			showVoice();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == imageIv) {
			Intent intent = new Intent(this, SelectPicPopupWindow.class);
			// With no "X" and "Y", the picker scales the picture to fit 720x1280 and keeps its own
			// aspect.
			intent.putExtra("W", 720);
			intent.putExtra("H", 1280);
			startActivityForResult(intent, PICK_PIC);
		} else if (v == playBtn) {
			// Releases any earlier player first, so only one plays at a time.
			stopPlaying();
			try {
				mPlayer = new MediaPlayer();
				mPlayer.setDataSource(point.voice);
				mPlayer.prepare();
				mPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v == voiceDeleteBtn) {
			stopPlaying();
			// Only the path is cleared; the file stays where it is.
			point.voice = null;
			point.voiceDuration = 0;
			showVoice();
		} else if (v == okBtn) {
			// Text and recommend are read from the views only here; back returns no result, so
			// every edit made on this screen is dropped.
			point.content = contentEt.getText().toString().trim();
			point.recommend = recommendCb.isChecked();
			Intent data = new Intent();
			// "INDEX" is echoed back so the caller knows which point this is; it is -1 when the
			// caller sent none.
			data.putExtra("INDEX", getIntent().getIntExtra("INDEX", -1));
			data.putExtra("DATA", point);
			setResult(RESULT_OK, data);
			finish();
		} else if (v == deleteBtn) {
			new AlertDialog.Builder(this).setMessage("确定要删除吗")
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent data = new Intent();
							data.putExtra("INDEX", getIntent().getIntExtra("INDEX", -1));
							// Same result code as saving; the missing "DATA" is what tells the two
							// apart.
							setResult(RESULT_OK, data);
							finish();
						}
					}).create().show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_PIC && resultCode == RESULT_OK) {
			// "PATH" is a local JPEG path from the picker, so showImage decodes it from the file.
			point.image = data.getStringExtra("PATH");
			showImage();
		}
	}

	private void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopPlaying();
		// A recorder still running when the screen closes is released without being stopped.
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}
}
