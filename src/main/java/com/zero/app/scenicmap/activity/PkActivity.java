/*
 * Records a voice clip for one point (SPoint from extra "DATA") while the record button is held
 * and stores it as a temporary AMR file. The user can then play, pause, delete or upload it
 * through the bound ServiceAdapter. isUpload marks whether no unsent take exists. It is true at
 * start and after a failed recording, a delete or a successful upload, and false once a recording
 * is kept. It decides the layout switch and the back-press warning. onDestroy deletes the file,
 * releases recorder and player and unbinds.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.FileCache;
import com.zero.app.scenicmap.util.MyToast;

import java.io.File;
import java.io.IOException;

public class PkActivity extends BaseActivity implements View.OnClickListener,ServiceAdapter.ServiceAdapterCallback{
	private FileCache fileCache;
	private TextView contentTv;
	private TextView timeTv;
	private View recordBtn;
	private View uploadBtn;
	private View backBtn;
	private View playBtn;
	private View recordLayout,uploadLayout;
	private View deleteBtn;
	private View pauseBtn;
	private SPoint spoint;
	private View voiceIv;
	private MediaRecorder mediaRecorder;
	private File audioFile;
	private MediaPlayer mPlayer=null;
	private LoadingDialog dialog;
	private ServiceAdapter serviceAdapter;
	private static final int MAX_DURATION=180*1000;//3 minutes
	/**
	 * Whole seconds from the prepared player; sent along with the upload.
	 */
	private int duration;
	/**
	 * True while there is no recorded take waiting to be uploaded.
	 */
	private boolean isUpload=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speak);
		fileCache=new FileCache();
		spoint=(SPoint) getIntent().getSerializableExtra("DATA");
		backBtn=findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		dialog=new LoadingDialog(this);
		dialog.setCancelable(false);
		recordLayout=findViewById(R.id.recordLayout);
		uploadLayout=findViewById(R.id.uploadLayout);
		recordBtn=findViewById(R.id.recordBtn);
		uploadBtn=findViewById(R.id.uploaddBtn);
		uploadBtn.setOnClickListener(this);
		playBtn=findViewById(R.id.voice_play);
		playBtn.setOnClickListener(this);
		pauseBtn=findViewById(R.id.voice_pause);
		pauseBtn.setOnClickListener(this);
		voiceIv=findViewById(R.id.voiceIv);
		deleteBtn=findViewById(R.id.voice_delete);
		deleteBtn.setOnClickListener(this);
		contentTv=(TextView) findViewById(R.id.content);
		timeTv=(TextView) findViewById(R.id.timeTv);
		//录音按钮处理
		recordBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each press creates a new recorder and a new temp file named "record_…amr" in the
				// cache storage dir.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					try {
						voiceIv.setVisibility(View.VISIBLE);
						mediaRecorder=new MediaRecorder();
						audioFile=File.createTempFile("record_", ".amr", fileCache.getStorageDir());
						// MediaRecorder needs this order, source, format, encoder, output file,
						// then prepare and start; calling these steps out of order throws
						// IllegalStateException.
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
						mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
					    mediaRecorder.prepare(); 
					    mediaRecorder.start();
					} catch (IOException e) {
						e.printStackTrace();
						// Only IOException is caught here; the field stays set, so the release on
						// ACTION_UP goes through stopRecording's catch.
						mediaRecorder.reset();
						MyToast.show(PkActivity.this, "无法生成录音文件", Toast.LENGTH_SHORT, Gravity.BOTTOM);
					}
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					// The screen switches to the upload layout only when a take was kept.
					stopRecording();
					voiceIv.setVisibility(View.GONE);
					if(!isUpload){
						recordLayout.setVisibility(View.GONE);
				     	uploadLayout.setVisibility(View.VISIBLE);
					}
				}
				// Consuming every event keeps the button receiving the ACTION_UP that ends the
				// recording.
				return true;
			}
		});
		contentTv.setText(spoint.getRtext());
		serviceAdapter=new ServiceAdapter(this, this);
		serviceAdapter.doBindService();
	}
	private void stopRecording(){
		// The catch uses this local copy because the field may already be null by then.
		MediaRecorder recorder=mediaRecorder;
		try {
			if(recorder!=null){
				// stop throws if nothing valid was recorded, such as on a very short press; the
				// catch below then releases the recorder and drops the take. Nulling the field
				// keeps onDestroy from releasing it a second time.
				mediaRecorder.stop();
				mediaRecorder.release();
				mediaRecorder=null;
				// Marked as a pending take before the player is set up; a failure below resets it
				// to true in the catch.
				isUpload=false;
				/**
				 * prepare play
				 * */
				mPlayer=new MediaPlayer();
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setDataSource(audioFile.getAbsolutePath());
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						pauseBtn.setVisibility(View.GONE);
						playBtn.setVisibility(View.VISIBLE);
					}
				});
				mPlayer.prepare();
				// For example 125000 ms gives duration 125, min 2, sec 5 and "2分5秒"; 45000 ms
				// gives only "45秒", since the minutes part is dropped at zero.
				duration=mPlayer.getDuration()/1000;
				int min=duration/60;
				int sec=duration%60;
				timeTv.setText((min==0?"":min+"分")+sec+"秒");
			}
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			mediaRecorder=null;
			if(audioFile!=null){
				audioFile.delete();
			}
			isUpload=true;
		}
	}
	@Override
	public void onClick(View v) {
		if(v==backBtn){
			onBackPressed();
		}else if(v==uploadBtn){
			// The dialog is not cancelable, so it stays until callback dismisses it.
			dialog.show();
			// Sends the point id, the logged-in user's uid, the file and its length in seconds.
			serviceAdapter.uploadFacilityVoice(spoint.getId(), mApp.getToken().user.uid, audioFile,duration);
		}else if(v==playBtn){
			mPlayer.start();
			pauseBtn.setVisibility(View.VISIBLE);
			playBtn.setVisibility(View.GONE);
		}else if(v==deleteBtn){
			// Pausing first goes through the pause branch, so the play and pause buttons are reset
			// before the layout switches.
			if(mPlayer.isPlaying()){
				onClick(pauseBtn);
			}
			audioFile.delete();
			uploadLayout.setVisibility(View.GONE);
			recordLayout.setVisibility(View.VISIBLE);
			// Back to no pending take; the next recording replaces mPlayer.
			isUpload=true;
		}else if(v==pauseBtn){
			// pause keeps the player startable again without a new prepare()
			mPlayer.pause();
			pauseBtn.setVisibility(View.GONE);
			playBtn.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The temp file is deleted on every exit, including after a successful upload.
		if(audioFile!=null){
			audioFile.delete();
		}
		if(mediaRecorder!=null){
			mediaRecorder.release();
			mediaRecorder=null;
		}
		if(mPlayer!=null){
			mPlayer.release();
			mPlayer=null;
		}
		serviceAdapter.doUnbindService();
	}
	@Override
	public void onBackPressed() {
		if(!isUpload){
			// An unsent take needs confirmation; the positive button calls
			// PkActivity.super.onBackPressed to skip this override and avoid asking again.
			new AlertDialog.Builder(PkActivity.this)
			.setMessage("亲！您还没上传录音呢，离开这里的话，这段录音会消失哦")
			.setPositiveButton("离开这里", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					PkActivity.super.onBackPressed();
				}
			})
			.setNegativeButton("留在这里", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create().show();
		}else{
			finish();
		}
	}
	@Override
	public void serviceReady() {
	}
	@Override
	public void callback(int messageId, Result result) {
		dialog.dismiss();
		// statusCode -10 shows the network error; success needs apiCode 1044 together with
		// statusCode 1; any other result only dismisses the dialog and keeps the screen open.
		if(result.statusCode==-10){
			MyToast.show(PkActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
		}else if(result.apiCode==1044&&result.statusCode==1){
			MyToast.show(this, "语音上传成功", Toast.LENGTH_SHORT, Gravity.BOTTOM);
			// Cleared before finish so no leave warning applies to the uploaded take.
			isUpload=true;
			finish();
		}
	}
}
