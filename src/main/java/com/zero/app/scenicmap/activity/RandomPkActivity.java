/*
 * Shows one facility's text, name and first image, and lets the user record a voice clip for it by
 * holding a button, review the clip, then upload it. The facility comes from the "DATA" intent
 * extra. When that extra is absent, a random facility is requested once the service is ready, and
 * the change button can fetch another. Service replies arrive in callback: code 1070 delivers a
 * facility and code 1044 reports an upload. The isUpload flag marks whether an unsent take exists,
 * and the back key and the delete and upload paths all read or reset it.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.FileCache;
import com.zero.app.scenicmap.util.MyToast;

import java.io.File;
import java.io.IOException;

public class RandomPkActivity extends BaseActivity implements
		View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {

	private static final int MAX_DURATION = 180000;

	/**
	 * Created only in stopRecording after a successful take; the play and pause buttons use it.
	 */
	private MediaPlayer mPlayer = null;
	private MediaRecorder mediaRecorder;
	/**
	 * A new temporary file is created on every press of the record button and is deleted on
	 * delete, on a rejected take, on a successful upload, or in onDestroy.
	 */
	private File audioFile;

	private View backBtn;
	private View uploadBtn;
	private View recordBtn;
	private View voiceIv;
	private View playBtn;
	private View pauseBtn;
	private View deleteBtn;
	private View changeBtn;
	private View recordLayout;
	private View uploadLayout;
	private TextView titleTv;
	private TextView contentTv;
	private TextView timeTv;
	private ImageView imageIv;

	private ServiceAdapter serviceAdapter;

	private FileCache fileCache;
	private Facility spoint;
	/**
	 * Whole seconds of the current take, truncated, and sent with the upload.
	 */
	private int duration;
	private LoadingDialog dialog;
	/**
	 * True while there is no unsent recording. It goes false after a take stops cleanly and back
	 * to true after delete, a rejected take or an upload.
	 */
	private boolean isUpload = true;
	/**
	 * Set in serviceReady. It decides whether the change button reappears and whether the success
	 * dialog offers another round.
	 */
	private boolean isRandomMode = false;

	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_random_pk);
		fileCache = new FileCache();
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
		// May be null, which makes serviceReady switch to random mode.
		spoint = (Facility) getIntent().getSerializableExtra("DATA");

		recordLayout = findViewById(R.id.recordLayout);
		uploadLayout = findViewById(R.id.uploadLayout);

		// Uses the same placeholder drawable while loading, on failure and for an empty URI. It
		// downsamples by powers of two and caches in both memory and disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.loading3)
				.showImageForEmptyUri(R.drawable.loading3)
				.showImageOnLoading(R.drawable.loading3)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();

		recordBtn = findViewById(R.id.recordBtn);
		uploadBtn = findViewById(R.id.uploaddBtn);
		uploadBtn.setOnClickListener(this);
		playBtn = findViewById(R.id.voice_play);
		playBtn.setOnClickListener(this);
		pauseBtn = findViewById(R.id.voice_pause);
		pauseBtn.setOnClickListener(this);

		imageIv = (ImageView) findViewById(R.id.image);

		voiceIv = findViewById(R.id.voiceIv);
		changeBtn = findViewById(R.id.change);
		changeBtn.setOnClickListener(this);
		deleteBtn = findViewById(R.id.voice_delete);
		deleteBtn.setOnClickListener(this);

		contentTv = (TextView) findViewById(R.id.content);
		titleTv = (TextView) findViewById(R.id.title);
		timeTv = (TextView) findViewById(R.id.timeTv);

		// Recording is press-and-hold: down starts the recorder and up stops it. The listener
		// returns true so the view keeps receiving the events after ACTION_DOWN, including
		// ACTION_UP.
		recordBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						voiceIv.setVisibility(View.VISIBLE);
						mediaRecorder = new MediaRecorder();
						audioFile = File.createTempFile("record_", ".amr",
								FileCache.getStorageDir());
						// MediaRecorder needs this order: source, format, encoder, output path,
						// prepare, then start.
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mediaRecorder
								.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
						mediaRecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
						mediaRecorder.prepare();
						mediaRecorder.start();
					} catch (IOException e) {
						e.printStackTrace();
						// The recorder is reset but left in the field. On the following ACTION_UP,
						// stopRecording's stop() then fails and its catch block discards the take.
						mediaRecorder.reset();
						MyToast.show(RandomPkActivity.this, "无法生成录音文件", Toast.LENGTH_SHORT,
								Gravity.BOTTOM);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					voiceIv.setVisibility(View.GONE);
					changeBtn.setVisibility(View.INVISIBLE);
					// The layouts are switched before stopping; stopRecording switches them back
					// if the take is rejected.
					recordLayout.setVisibility(View.GONE);
					uploadLayout.setVisibility(View.VISIBLE);
					stopRecording();
				}
				return true;
			}
		});
		serviceAdapter = new ServiceAdapter(this, this);
		serviceAdapter.doBindService();
	}

	/**
	 * Stops and releases the recorder, then prepares a player on the file so its length can be
	 * read and played back. A take that rounds down to 0 seconds, or that cannot be stopped or
	 * opened, is deleted and the record layout comes back.
	 */
	private void stopRecording() {
		// A local reference keeps the recorder reachable in the catch block after the field has
		// been cleared.
		MediaRecorder recorder = mediaRecorder;
		try {
			if (recorder != null) {
				mediaRecorder.stop();
				mediaRecorder.release();
				mediaRecorder = null;

				isUpload = false;

				mPlayer = new MediaPlayer();
				// The completion listener restores the play button once playback reaches the end.
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setDataSource(audioFile.getAbsolutePath());
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						pauseBtn.setVisibility(View.GONE);
						playBtn.setVisibility(View.VISIBLE);
					}
				});
				// The player is prepared synchronously so getDuration is valid on the next line.
				mPlayer.prepare();

				// raw duration/1000 (to seconds)
				duration = mPlayer.getDuration() / 1000;
				// convert seconds to minutes
				int m = (duration) / 60;
				// remaining seconds
				int s = (duration) % 60;

				// For example, 125400 ms gives 125 s, m = 2, s = 5 and shows "2分5秒". A duration of
				// 45 s has m = 0 and shows just "45秒".
				timeTv.setText((m == 0 ? "" : m + "分") + s + "秒");

				// This is true only when the take is under 1000 ms, since both parts come from the
				// truncated duration.
				if (m == 0 && s == 0) {
					audioFile.delete();
					uploadLayout.setVisibility(View.INVISIBLE);
					recordLayout.setVisibility(View.VISIBLE);
					isUpload = true;
					MyToast.show(RandomPkActivity.this, "录音不能少于1秒",
							Toast.LENGTH_SHORT, Gravity.BOTTOM);
				}
			}
		} catch (Exception e) {
			// Any failure here, such as stop() throwing when no audio was captured, drops the take.
			e.printStackTrace();
			recorder.release();
			mediaRecorder = null;
			if (audioFile != null) {
				audioFile.delete();
			}
			uploadLayout.setVisibility(View.INVISIBLE);
			recordLayout.setVisibility(View.VISIBLE);
			isUpload = true;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			onBackPressed();
		} else if (v == uploadBtn) {
			// The loading dialog cannot be cancelled, so it stays up until callback receives the
			// 1044 reply.
			dialog.show();
			// Pauses playback through the pause branch so the clip is not playing during the
			// upload.
			onClick(pauseBtn);
			// Needs spoint to be loaded and a logged-in token, because both the facility id and
			// the user uid come from them.
			serviceAdapter.uploadFacilityVoice(spoint.getId(), mApp.getToken().user.uid, audioFile, duration);
		} else if (v == playBtn) {
			// The play button is only reachable in the upload layout, which appears after
			// stopRecording has created mPlayer.
			mPlayer.start();
			pauseBtn.setVisibility(View.VISIBLE);
			playBtn.setVisibility(View.GONE);
		} else if (v == deleteBtn) {
			new AlertDialog.Builder(this)
					.setMessage("确定要删除吗")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (mPlayer.isPlaying()) {
								RandomPkActivity.this.onClick(pauseBtn);
							}

							// In random mode, deleting a take lets the user pick a different
							// facility again.
							if (isRandomMode) {
								changeBtn.setVisibility(View.VISIBLE);
							}

							audioFile.delete();
							uploadLayout.setVisibility(View.INVISIBLE);
							recordLayout.setVisibility(View.VISIBLE);
							isUpload = true;
						}
					}).create().show();

		} else if (v == pauseBtn) {
			mPlayer.pause();
			pauseBtn.setVisibility(View.GONE);
			playBtn.setVisibility(View.VISIBLE);
		} else if (v == changeBtn) {
			// The reply comes back in callback as code 1070 and replaces spoint.
			dialog.show();
			serviceAdapter.randomPK();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the temporary file and frees the recorder and player even if the activity is
		// closed mid-take.
		if (audioFile != null) {
			audioFile.delete();
		}
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		serviceAdapter.doUnbindService();
	}

	@Override
	public void onBackPressed() {
		// With an unsent take, leaving needs confirmation. Otherwise the activity just finishes.
		if (!isUpload) {
			new AlertDialog.Builder(this)
					.setMessage("亲！您还没上传录音呢，离开这里的话，这段录音会消失哦")
					.setPositiveButton("离开这里",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									RandomPkActivity.super.onBackPressed();
								}
							})
					.setNegativeButton("留在这里",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).create().show();
		} else {
			finish();
		}
	}

	@Override
	public void serviceReady() {
		// A facility given by the intent fixes the screen to it and hides the change button.
		// Without one, a random facility is requested with the loading dialog shown.
		if (spoint != null) {
			isRandomMode = false;
			changeBtn.setVisibility(View.INVISIBLE);
			fillData(spoint);
		} else {
			dialog.show();
			isRandomMode = true;
			serviceAdapter.randomPK();
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		dialog.dismiss();
		// Status -10 is treated as a network failure.
		if (result.statusCode == -10) {
			MyToast.show(this, getString(R.string.network_error),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
		} else {
			// On a successful upload the file is removed and the record layout restored before the
			// dialog is shown. Any other status just closes the loading dialog.
			if (result.apiCode == 1044) {
				if (result.statusCode == 1) {
					if (audioFile != null) {
						audioFile.delete();
					}
					uploadLayout.setVisibility(View.INVISIBLE);
					recordLayout.setVisibility(View.VISIBLE);
					isUpload = true;

					if (isRandomMode) {
						new AlertDialog.Builder(this)
								.setMessage("(*≧▽≦)声音已收入，感觉棒棒哒！")
								.setNegativeButton("返回首页", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										finish();
									}
								}).setPositiveButton("再来一次", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// "再来一次" fetches a new random facility through the change
										// branch.
										RandomPkActivity.this.onClick(changeBtn);
									}
								}).create().show();

						changeBtn.setVisibility(View.VISIBLE);
					} else {
						new AlertDialog.Builder(this)
								.setMessage("(*≧▽≦)声音已收入，感觉棒棒哒！")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										finish();
									}
								}).create().show();
					}
				}
			} else if (result.apiCode == 1070) {
				if (result.statusCode == 1) {
					spoint = (Facility) result.mResult;
					fillData(spoint);
				}
			}

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Only the first image is shown. With an empty image list, the ImageView keeps whatever it
	 * already had.
	 */
	private void fillData(Facility facility) {
		contentTv.setText(facility.getRtext());
		titleTv.setText(facility.getName());

		if (facility.getImgs().size() > 0) {
			ImageLoader.getInstance().displayImage(
					facility.getImgs().get(0).getImg(), imageIv, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
						}
					});
		}
	}
}
