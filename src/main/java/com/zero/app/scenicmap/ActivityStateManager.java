package com.zero.app.scenicmap;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps every open activity with the state of its lifecycle. BaseActivity reports each step; an
 * activity leaves the list when it is destroyed.
 */
public class ActivityStateManager {

	private static final ArrayList<ActivityState> sActivities = new ArrayList<ActivityState>();

	public static class ActivityState {
		public enum State {
			CREATE, START, RESUME, PAUSE, STOP, REMOVE
		}

		private final Activity activity;
		private State state;

		ActivityState(Activity activity, State state) {
			this.activity = activity;
			this.state = state;
		}
	}

	/**
	 * Records the state of activity; REMOVE takes it out of the list.
	 */
	public static synchronized void setActivityState(Activity activity, ActivityState.State state) {
		for (int i = 0; i < sActivities.size(); i++) {
			if (sActivities.get(i).activity == activity) {
				if (state == ActivityState.State.REMOVE) {
					sActivities.remove(i);
				} else {
					sActivities.get(i).state = state;
				}
				return;
			}
		}
		if (state != ActivityState.State.REMOVE) {
			sActivities.add(new ActivityState(activity, state));
		}
	}

	/**
	 * The state of the latest open activity whose class name ends with name ("TtsActivity" covers
	 * every commentary screen), or REMOVE when none is open.
	 */
	public static synchronized ActivityState.State getActivityState(String name) {
		for (int i = sActivities.size() - 1; i >= 0; i--) {
			ActivityState as = sActivities.get(i);
			if (as.activity.getClass().getSimpleName().endsWith(name)) {
				return as.state;
			}
		}
		return ActivityState.State.REMOVE;
	}

	/**
	 * Finishes every open activity.
	 */
	public static void finishAll() {
		ArrayList<ActivityState> list;
		synchronized (ActivityStateManager.class) {
			list = new ArrayList<ActivityState>(sActivities);
		}
		for (ActivityState as : list) {
			if (!as.activity.isFinishing()) {
				as.activity.finish();
			}
		}
	}
}
