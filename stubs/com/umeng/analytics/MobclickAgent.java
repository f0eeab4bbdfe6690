// Stand-in for Umeng analytics and online config (an analytics service, not rebuilt): nothing is reported.
// An online config value is the setting umeng.config.<key> (a system property), else "".
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static String getConfigParams(Context context, String key) {
		return System.getProperty("umeng.config." + key, "");
	}

	/** The values are read from the settings when asked for, so there is nothing to fetch. */
	public static void updateOnlineConfig(Context context) {
	}

	public static void onKillProcess(Context context) {
	}
}
