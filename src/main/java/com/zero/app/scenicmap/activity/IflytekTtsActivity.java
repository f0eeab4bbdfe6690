/*
 * Plays a spot's text aloud through the iFlytek speech synthesizer for the player screen of
 * BaseTtsActivity. The base class's flags isTtsPlaying and isTtsFinish describe three states:
 * playing, paused (neither flag set), and finished. onPlayButtonClicked moves between them, and
 * the synthesizer listener keeps the flags in step with the engine. A fresh start plays a short
 * sound and waits two seconds before speaking.
 */
package com.zero.app.scenicmap.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.SPoint;

public class IflytekTtsActivity extends BaseTtsActivity {
	private SpeechSynthesizer mTts;
	/**
	 * Passed as the engine's voice_name parameter in initTtsEngine.
	 */
	private String voicer = "xiaoyan";

	@Override
	void initTtsEngine() {
		mTts = SpeechSynthesizer.createSynthesizer(IflytekTtsActivity.this,
				mTtsInitListener);
		// set tts parameters
		mTts.setParameter("engine_type", "auto");
		mTts.setParameter("voice_name", voicer);
		mTts.setParameter("speed", "50");
		mTts.setParameter("pitch", "50");
		mTts.setParameter("volume", "50");
	}

	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			// Any nonzero init code is taken as a failed engine load and only shows a toast.
			if (code != 0) {
				Toast.makeText(getApplicationContext(),
						R.string.voice_engine_load_fail, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Engine callbacks update the same flags that the button logic reads, so the button state
	 * follows pauses and resumes made by the engine itself.
	 */
	private SynthesizerListener mTtsAutoListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
			isTtsFinish = false;
			isTtsPlaying = true;
		}

		@Override
		public void onSpeakPaused() {
			isTtsPlaying = false;
		}

		@Override
		public void onSpeakResumed() {
			isTtsPlaying = true;
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {

		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {

		}

		@Override
		public void onCompleted(SpeechError error) {
			// Completion, with or without an error, returns to the finished state, so the next
			// button press starts over.
			resetState();
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

		}
	};
	
	private void resetState(){
		isTtsFinish = true;
		isTtsPlaying = false;
		playBtn.setImageResource(R.drawable.play_button);
		mTts.stopSpeaking();
	}
	
	private void startTts(final SPoint point) {
		isTtsPlaying = true;
		isTtsFinish = false;
		playBtn.setImageResource(R.drawable.pause_button);
		
		// The cue sound plays first and the speech is posted two seconds later on mHandler, so a
		// pause pressed during that wait is handled inside the Runnable.
		mSoundPool.play(mSoundId, 1f, 1f, 3, 0, 0.0f);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mTts.startSpeaking(point.getRtext(), mTtsAutoListener);
				// Paused during the wait: the speech starts paused, and the play button resumes it.
				if (!isTtsPlaying)
					mTts.pauseSpeaking();
			}
		}, 2000);
	}
	
	@Override
	void pauseTts() {
		// With nothing playing there is nothing to pause, and a finished text stays finished.
		if (!isTtsPlaying)
			return;
		mTts.pauseSpeaking();
		isTtsPlaying = false;
		isTtsFinish = false;
		playBtn.setImageResource(R.drawable.play_button);
	}

	private void resumeTts() {
		isTtsPlaying = true;
		isTtsFinish = false;
		playBtn.setImageResource(R.drawable.pause_button);
		mTts.resumeSpeaking();
	}

	@Override
	void onPlayButtonClicked() {
		if (isTtsPlaying) {
			pauseTts();
		} else {
			if (isTtsFinish) {
				startTts(mCurrent);
			} else {
				resumeTts();
			}
			setAutoTtsOn();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != mTts) {
			mTts.stopSpeaking();
			mTts.destroy();
			mTts = null;
		}
	}
}
