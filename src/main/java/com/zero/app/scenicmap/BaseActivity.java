package com.zero.app.scenicmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.util.Locale;

/**
 * Base of every screen: gives it the application and the chosen language, and reports its
 * lifecycle to ActivityStateManager.
 */
public class BaseActivity extends FragmentActivity {

	protected CloudMapsApp mApp;

	/**
	 * The language chosen in the settings (default preferences, key pref_locale), "zh" when none.
	 */
	protected Locale locale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (CloudMapsApp) getApplication();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String lang = settings.getString(getString(R.string.pref_locale), "zh");
		locale = new Locale(lang);
		mApp.setLang(lang);
		ActivityStateManager.setActivityState(this, ActivityStateManager.ActivityState.State.CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityStateManager.setActivityState(this, ActivityStateManager.ActivityState.State.START);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStateManager.setActivityState(this, ActivityStateManager.ActivityState.State.RESUME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityStateManager.setActivityState(this, ActivityStateManager.ActivityState.State.PAUSE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityStateManager.setActivityState(this, ActivityStateManager.ActivityState.State.STOP);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStateManager.setActivityState(this, ActivityStateManager.ActivityState.State.REMOVE);
	}

	/**
	 * Shows the image file in the system's image viewer.
	 */
	public void openImageInSystem(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		context.startActivity(intent);
	}
}
