/*
 * Shows one announcement passed in the launching intent under the key "NOTICE" and reads its text
 * aloud with the iFlytek speech synthesizer. onCreate finds the views and creates the synthesizer,
 * and the synthesizer's init callback calls startTts. startTts fills the title, text and optional
 * image, then starts speaking. isTtsPause and isTtsFinish are set by startTts, the play button
 * handler and the completion callback. Together they decide whether a press on the play button
 * pauses, resumes or restarts speech.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Announcement;

public class NoticeTtsActivity extends BaseActivity implements View.OnClickListener{
	
	private View returnBtn;
	private ImageView playBtn;
	private TextView contentTv, titleTv;
	
	private View loading, imageContainer;
	private ImageView imageIv;
	
	private DisplayImageOptions options;

	private Announcement announcement;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_notice_layout);
		// initView must run before initOther, because the synthesizer created there calls back
		// into startTts, which writes to these views.
		initView();
		initOther();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent return the new announcement instead of the
		// one the activity was first started with.
		setIntent(intent);
		announcement = (Announcement) getIntent().getSerializableExtra("NOTICE");
		// The synthesizer already exists here, so speech starts at once without waiting for the
		// init callback.
		startTts(announcement);
	}
	
	private void initOther(){
		announcement = (Announcement) getIntent().getSerializableExtra("NOTICE");
		// The outcome of creating the engine arrives in mTtsInitListener, which is where the first
		// announcement starts playing.
		mTts = SpeechSynthesizer.createSynthesizer(this, mTtsInitListener);
		options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.cacheInMemory(true).cacheOnDisk(true)
		.considerExifParams(true).build();
	}
	/**
	 * isTtsPause true means the button shows the play icon. isTtsFinish true means speech ran to
	 * its end, so the next press restarts the text instead of resuming it.
	 */
	private boolean isTtsFinish = false, isTtsPause = false;
	private void startTts(Announcement point){

		// A title that is empty or the literal string "null" leaves whatever title is already on
		// screen.
		if (!TextUtils.isEmpty(point.getTitle()) && !"null".equals(point.getTitle())) {
			titleTv.setText(point.getTitle());
		}
		contentTv.setText(point.getRtext());
		// Scrolls back to the top so a new announcement does not open at the previous text's
		// scroll position.
		contentTv.scrollTo(0, 0);
		playBtn.setImageResource(R.drawable.pause_button);
		if(!TextUtils.isEmpty(point.getImgNotice())){
			loading.setVisibility(View.VISIBLE);
			imageContainer.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(point.getImgNotice(), imageIv, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					String message = null;
					switch (failReason.getType()) {
					case IO_ERROR:
						message = "Input/Output error";
						break;
					case DECODING_ERROR:
						message = "Image can't be decoded";
						break;
					case NETWORK_DENIED:
						message = "Downloads are denied";
						break;
					case OUT_OF_MEMORY:
						message = "Out Of Memory error";
						break;
					case UNKNOWN:
						message = "Unknown error";
						break;
					}
					System.out.println("loading image fail:"+message);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Only success hides the spinner; on failure the spinner stays and the reason
					// is just printed.
					loading.setVisibility(View.GONE);
				}
			});
		}else{
			imageContainer.setVisibility(View.GONE);
		}
		if(mTts != null){
			int r = mTts.startSpeaking(point.getRtext(), mTtsAutoListener);
			System.out.println("tts result code:"+r);
			isTtsPause = false;
		}
	}
	
	private void initView(){
		titleTv = (TextView) findViewById(R.id.title);
		returnBtn = findViewById(R.id.back_button);
		playBtn = (ImageView) findViewById(R.id.play_button);
		
		returnBtn.setOnClickListener(this);
		playBtn.setOnClickListener(this);

		contentTv = (TextView) findViewById(R.id.content);
		contentTv.setMovementMethod(new ScrollingMovementMethod());
		
		loading = findViewById(R.id.loading);
		imageContainer = findViewById(R.id.image_container);
		imageIv = (ImageView) findViewById(R.id.image);
	}
	
	// 语音播报 SpeechSynthesizer 封装了语音播报相关的接口
	private SpeechSynthesizer mTts;

	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			// A nonzero code is reported with a toast, but startTts still runs and speaks whenever
			// mTts is not null.
			if (code != 0) {
				Toast.makeText(getApplicationContext(), R.string.voice_engine_load_fail, Toast.LENGTH_SHORT).show();
			}
			startTts(announcement);
		}
	};
	private SynthesizerListener mTtsAutoListener = new SynthesizerListener() {

		@Override
		public void onSpeakBegin() {
			isTtsFinish = false;
		}

		@Override
		public void onSpeakPaused() {
			
		}

		@Override
		public void onSpeakResumed() {
			
		}

		@Override
		public void onBufferProgress(int arg0, int arg1, int arg2, String arg3) {
			
		}

		@Override
		public void onCompleted(SpeechError arg0) {
			// Setting both flags sends the next play press into the restart branch of onClick.
			isTtsFinish = true;
			isTtsPause = true;
			// The icon change is posted with runOnUiThread so the view is only touched on the main
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playBtn.setImageResource(R.drawable.play_button);
				}
			});
		}

		@Override
		public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
			
		}

		@Override
		public void onSpeakProgress(int arg0, int arg1, int arg2) {
			
		}

	};
	
	private void pauseTts(){
		isTtsPause = true;
		isTtsFinish = false;
		mTts.pauseSpeaking();
		playBtn.setImageResource(R.drawable.play_button);
	}

	@Override
	public void onClick(View v) {
		if(v == playBtn){
			// For example, after speech completes both flags are true, so a press restarts the
			// text from the beginning. After a manual pause only isTtsPause is true, so the press
			// resumes.
			if(isTtsPause){
				if (isTtsFinish) {
					mTts.startSpeaking(announcement.getRtext(), mTtsAutoListener);
				} else {
					mTts.resumeSpeaking();
				}
				playBtn.setImageResource(R.drawable.pause_button);
				isTtsPause = false;
			}else{
				pauseTts();
			}
		}else if(v == returnBtn){
			mTts.stopSpeaking();
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops and releases the engine so speech does not outlive the activity.
		if (mTts != null) {
			mTts.stopSpeaking();
			mTts.destroy();
		}
	}
}
