/*
 * Starts an AnimationDrawable and calls onAnimationEnd once, after the sum of its frame durations.
 * It does this by posting a delayed Runnable to a Handler bound to the constructing thread's
 * Looper.
 */
package com.zero.app.scenicmap.widget;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public abstract class AnimationDrawableListener {
	private AnimationDrawable drawable;
	Handler finishHandler;
	public AnimationDrawableListener(AnimationDrawable drawable){
		this.drawable = drawable;
		finishHandler = new Handler();
	}
	public void start(){
		finishHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onAnimationEnd();
			}
		}, getTotalDuration(drawable));
		drawable.start();
	}
	
	public int getTotalDuration(AnimationDrawable drawable){
		// 10 ms of slack is added. Example: frames of 100, 100 and 50 ms give 260 ms.
		int durationTime = 10;
		for(int i=0;i<drawable.getNumberOfFrames();i++){
			durationTime+=drawable.getDuration(i);
		}
		return durationTime;
	}
	public abstract void onAnimationEnd();

}
