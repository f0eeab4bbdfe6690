// Stand-in for Umeng push (a push service, not rebuilt): the app's handler of custom messages, called by
// PushMessageReceiver.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

	public void dealWithCustomMessage(Context context, UMessage msg) {
	}
}
