/*
 * Shows one checkbox bound to the voice-guide flag in the app's shared preferences, plus a back
 * button. The box starts from the stored value, and each toggle is written back at once.
 */
package com.zero.app.scenicmap.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.R;

/**
 * Settings of the map screen: the automatic voice guide ("voice_enable" in app_config, as
 * HomeActivity keeps it).
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private View backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((TextView) findViewById(R.id.title)).setText(R.string.setting);
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		// Final so that the change listener below can use it.
		final SharedPreferences config = getSharedPreferences(Constants.CONFIG_NAME, MODE_PRIVATE);
		CheckBox voiceSwitch = (CheckBox) findViewById(R.id.voice_switch);
		// Defaults to true, so the guide counts as on when nothing has been stored yet.
		voiceSwitch.setChecked(config.getBoolean(Constants.KEY_VOICE_ENABLE, true));
		voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the new value is stored before this handler
				// returns.
				config.edit().putBoolean(Constants.KEY_VOICE_ENABLE, isChecked).commit();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		}
	}
}
