// Stand-in for Umeng's update check (an app-store service, not rebuilt): the answer of a check.
package com.umeng.update;

public interface UmengUpdateListener {

	/** updateStatus 0: a newer version (updateInfo); 1: no update; 3: timed out. */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
