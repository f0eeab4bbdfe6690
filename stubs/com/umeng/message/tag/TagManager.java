// Stand-in for Umeng push's tag service (a push service, not rebuilt): the device's tags are kept on the device
// (SharedPreferences "umeng_push", a JSON array), so add, delete, reset and list work on what was stored.
// Result.status is "ok" when the change was saved.
package com.umeng.message.tag;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagManager {
	private static final String KEY = "tags";
	private final SharedPreferences prefs;

	public TagManager(Context context, String prefsName) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public static class Result {
		public String status;
		public String errors;

		Result(boolean saved) {
			status = saved ? "ok" : "fail";
			errors = saved ? null : "tags not saved";
		}
	}

	public synchronized Result add(String... tags) {
		List<String> stored = list();
		for (String tag : tags) {
			if (!stored.contains(tag)) {
				stored.add(tag);
			}
		}
		return save(stored);
	}

	public synchronized Result delete(String... tags) {
		List<String> stored = list();
		stored.removeAll(Arrays.asList(tags));
		return save(stored);
	}

	public synchronized Result reset() {
		return save(new ArrayList<String>());
	}

	/** A copy: changing the tags while going through it is safe. */
	public synchronized List<String> list() {
		List<String> tags = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				tags.add(array.getString(i));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return tags;
	}

	private Result save(List<String> tags) {
		return new Result(prefs.edit().putString(KEY, new JSONArray(tags).toString()).commit());
	}
}
