// Stand-in for Umeng feedback's reply notices (a push service, not rebuilt): no developer replies arrive, so
// there is nothing to set up.
package com.umeng.fb.push;

import android.content.Context;

public class FeedbackPush {

	public static FeedbackPush getInstance(Context context) {
		return new FeedbackPush();
	}

	public void init(boolean enable) {
	}
}
