// Stand-in for Umeng push (a push service, not rebuilt): one pushed message, read from the JSON that
// com.umeng.message.PushMessageReceiver is handed: {"display_type":"notification"|"custom","custom":"<text>"}.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {
	public String display_type;
	public String custom;

	public UMessage(JSONObject json) {
		display_type = json.optString("display_type");
		custom = json.optString("custom");
	}
}
