// Stand-in for the iFlytek speech synthesizer (a speech engine, not rebuilt): no sound is made. It logs the text
// it is given (android.util.Log, tag "SpeechSynthesizer") and walks through it at a reading pace, calling the
// listener on the main looper as the callers expect: onSpeakBegin, then onBufferProgress/onSpeakProgress per
// piece of text, then onCompleted(null). pauseSpeaking/resumeSpeaking hold and continue the walk
// (onSpeakPaused/onSpeakResumed); stopSpeaking ends it with no further call.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class SpeechSynthesizer {
	private static final String TAG = "SpeechSynthesizer";
	/** characters spoken per progress step */
	private static final int PIECE = 10;
	/** milliseconds per character at the middle speed "50" */
	private static final int CHAR_MILLIS = 100;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final HashMap<String, String> mParams = new HashMap<String, String>();
	private SynthesizerListener mListener;
	private String mText;
	private int mPos;
	private boolean mBegun;
	private boolean mSpeaking;
	private boolean mPaused;

	private final Runnable mAdvance = new Runnable() {
		@Override
		public void run() {
			if (!mBegun) {
				mBegun = true;
				mListener.onSpeakBegin();
				schedule();
				return;
			}
			int begin = mPos;
			mPos = Math.min(mText.length(), mPos + PIECE);
			int percent = mText.length() == 0 ? 100 : mPos * 100 / mText.length();
			SynthesizerListener listener = mListener;
			listener.onBufferProgress(percent, begin, mPos, null);
			listener.onSpeakProgress(percent, begin, mPos);
			if (mPos < mText.length()) {
				schedule();
			} else {
				// cleared before the call, so the listener may start the next text from onCompleted
				mSpeaking = false;
				mListener = null;
				listener.onCompleted(null);
			}
		}
	};

	public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
		// its own handler, so that stopSpeaking, which drops the speech's pending calls, keeps this one
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onInit(0);
			}
		});
		return new SpeechSynthesizer();
	}

	public boolean setParameter(String key, String value) {
		mParams.put(key, value);
		return true;
	}

	/** Returns 0: the text is accepted. */
	public int startSpeaking(String text, SynthesizerListener listener) {
		stopSpeaking();
		mText = text == null ? "" : text;
		Log.i(TAG, mText);
		mListener = listener;
		mPos = 0;
		mBegun = false;
		mSpeaking = true;
		mHandler.post(mAdvance);
		return 0;
	}

	public void pauseSpeaking() {
		if (!mSpeaking || mPaused) {
			return;
		}
		mPaused = true;
		mHandler.removeCallbacks(mAdvance);
		final SynthesizerListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSpeakPaused();
			}
		});
	}

	public void resumeSpeaking() {
		if (!mSpeaking || !mPaused) {
			return;
		}
		mPaused = false;
		final SynthesizerListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSpeakResumed();
			}
		});
		mHandler.post(mAdvance);
	}

	public void stopSpeaking() {
		mHandler.removeCallbacksAndMessages(null);
		mSpeaking = false;
		mPaused = false;
		mListener = null;
	}

	public void destroy() {
		stopSpeaking();
	}

	/** The time one piece takes: slower or faster than CHAR_MILLIS as the "speed" setting (0-100) is below or above 50. */
	private void schedule() {
		int speed = 50;
		try {
			speed = Math.max(1, Integer.parseInt(mParams.get("speed")));
		} catch (NumberFormatException e) {
			// no or bad setting: the middle speed
		}
		mHandler.postDelayed(mAdvance, (long) PIECE * CHAR_MILLIS * 50 / speed);
	}
}
