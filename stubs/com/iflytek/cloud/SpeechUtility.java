// Stand-in for the iFlytek speech SDK (a speech engine, not rebuilt): the app's set-up call, with nothing to set up.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	public static void createUtility(Context context, String params) {
	}
}
