// Stand-in for Umeng push (a push service, not rebuilt): the app's handler of a clicked notification, called by
// PushMessageReceiver.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

	public void dealWithCustomAction(Context context, UMessage msg) {
	}
}
