// Stand-in for the iFlytek speech SDK (a speech engine, not rebuilt): the engine's start-up callback.
package com.iflytek.cloud;

public interface InitListener {

	/** code 0 means the engine started. */
	void onInit(int code);
}
