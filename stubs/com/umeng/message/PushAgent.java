// Stand-in for Umeng push (a push service, not rebuilt): keeps the app's handlers, which PushMessageReceiver
// calls with a delivered message, and the device's tags (TagManager). One agent per application.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.tag.TagManager;

public class PushAgent {
	static final String PREFS = "umeng_push";
	private static PushAgent sInstance;

	private final Context mContext;
	private final TagManager mTagManager;
	UmengNotificationClickHandler mClickHandler;
	UmengMessageHandler mMessageHandler;

	private PushAgent(Context context) {
		mContext = context;
		mTagManager = new TagManager(context, PREFS);
	}

	public static synchronized PushAgent getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new PushAgent(app);
		}
		return sInstance;
	}

	/** There is no push server to register with: PushMessageReceiver delivers at any time. */
	public void enable() {
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		mClickHandler = handler;
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		mMessageHandler = handler;
	}

	public TagManager getTagManager() {
		return mTagManager;
	}
}
