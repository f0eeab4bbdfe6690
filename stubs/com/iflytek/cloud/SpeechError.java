// Stand-in for the iFlytek speech SDK (a speech engine, not rebuilt): an error handed to the listeners.
package com.iflytek.cloud;

public class SpeechError extends Exception {

	public SpeechError(String description) {
		super(description);
	}
}
