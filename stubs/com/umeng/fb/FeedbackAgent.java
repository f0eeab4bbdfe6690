// Stand-in for Umeng feedback (a feedback service, not rebuilt): the conversation and the user's contact
// details are kept on the device (SharedPreferences "umeng_feedback").
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {
	private static final String KEY_CONTACT = "contact";
	private final SharedPreferences prefs;
	private UserInfo userInfo;

	public FeedbackAgent(Context context) {
		prefs = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
	}

	public Conversation getDefaultConversation() {
		return new Conversation(prefs);
	}

	/** The details set last, else the stored ones; null when there are none. */
	public UserInfo getUserInfo() {
		if (userInfo == null && prefs.contains(KEY_CONTACT)) {
			try {
				JSONObject json = new JSONObject(prefs.getString(KEY_CONTACT, "{}"));
				Map<String, String> contact = new HashMap<String, String>();
				for (Iterator<String> keys = json.keys(); keys.hasNext();) {
					String key = keys.next();
					contact.put(key, json.getString(key));
				}
				userInfo = new UserInfo();
				userInfo.setContact(contact);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return userInfo;
	}

	public void setUserInfo(UserInfo info) {
		userInfo = info;
	}

	/** Stores the details set last. */
	public void updateUserInfo() {
		if (userInfo != null && userInfo.getContact() != null) {
			prefs.edit().putString(KEY_CONTACT, new JSONObject(userInfo.getContact()).toString()).commit();
		}
	}
}
