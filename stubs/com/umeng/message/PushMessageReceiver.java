// Stand-in for Umeng push (a push service, not rebuilt): the way in of a pushed message. The manifest declares it
// for the action "com.umeng.message.action.PUSH"; the extra "body" holds the message as JSON:
// {"display_type":"notification"|"custom","custom":"<text>"}. On the main looper it hands a notification, taken
// as clicked, to the click handler's dealWithCustomAction and a custom message to the message handler's
// dealWithCustomMessage (the handlers set on PushAgent).
package com.umeng.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.umeng.message.action.PUSH";
	public static final String EXTRA_BODY = "body";

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (!ACTION.equals(intent.getAction()) || intent.getStringExtra(EXTRA_BODY) == null) {
			return;
		}
		final UMessage msg;
		try {
			msg = new UMessage(new JSONObject(intent.getStringExtra(EXTRA_BODY)));
		} catch (JSONException e) {
			Log.w("PushMessageReceiver", "not a message: " + intent.getStringExtra(EXTRA_BODY));
			return;
		}
		final PushAgent agent = PushAgent.getInstance(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ("notification".equals(msg.display_type)) {
					if (agent.mClickHandler != null) {
						agent.mClickHandler.dealWithCustomAction(context, msg);
					}
				} else if ("custom".equals(msg.display_type)) {
					if (agent.mMessageHandler != null) {
						agent.mMessageHandler.dealWithCustomMessage(context, msg);
					}
				}
			}
		});
	}
}
