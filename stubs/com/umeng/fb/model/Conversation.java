// Stand-in for Umeng feedback (a feedback service, not rebuilt): the user's feedback, kept on the device
// (SharedPreferences "umeng_feedback", a JSON array of {content, created_at, sent}). addUserReply stores a reply
// with its time; sync marks the stored unsent replies sent and hands them to onSendUserReply, on the main looper.
// There is no developer on the other end, so onReceiveDevReply gets none.
package com.umeng.fb.model;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
	private static final String KEY = "conversation";
	private final SharedPreferences prefs;

	public Conversation(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public void addUserReply(String content) {
		try {
			JSONArray replies = load();
			replies.put(new JSONObject().put("content", content)
					.put("created_at", System.currentTimeMillis() / 1000).put("sent", false));
			prefs.edit().putString(KEY, replies.toString()).commit();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void sync(final SyncListener listener) {
		final List<Reply> sent = new ArrayList<Reply>();
		try {
			JSONArray replies = load();
			for (int i = 0; i < replies.length(); i++) {
				JSONObject reply = replies.getJSONObject(i);
				if (!reply.getBoolean("sent")) {
					reply.put("sent", true);
					sent.add(new Reply(reply.getString("content"), reply.getLong("created_at")));
				}
			}
			prefs.edit().putString(KEY, replies.toString()).commit();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onReceiveDevReply(new ArrayList<Reply>());
				listener.onSendUserReply(sent);
			}
		});
	}

	private JSONArray load() throws JSONException {
		return new JSONArray(prefs.getString(KEY, "[]"));
	}
}
