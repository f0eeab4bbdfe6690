// Stand-in for the iFlytek speech SDK's voice-input dialog (a speech recogniser, not rebuilt). There is no
// microphone: what was "heard" is the setting iflytek.iat.result (a system property). show() hands it to the
// listener on the main looper as one last result; with no setting it reports the error "no speech".
package com.iflytek.cloud.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognizerDialog {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private RecognizerDialogListener mListener;

	public RecognizerDialog(Context context, final InitListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInit(0);
			}
		});
	}

	/** The result does not depend on the engine's settings, so they are not kept. */
	public void setParameter(String key, String value) {
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	public void show() {
		final RecognizerDialogListener listener = mListener;
		final String text = System.getProperty("iflytek.iat.result");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (text == null) {
					listener.onError(new SpeechError("no speech"));
				} else {
					listener.onResult(new RecognizerResult(toIatJson(text)), true);
				}
			}
		});
	}

	private static String toIatJson(String text) {
		try {
			JSONObject word = new JSONObject().put("w", text);
			JSONObject ws = new JSONObject().put("cw", new JSONArray().put(word));
			return new JSONObject().put("sn", 1).put("ls", true).put("ws", new JSONArray().put(ws)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
