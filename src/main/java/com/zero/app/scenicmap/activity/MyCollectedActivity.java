/*
 * Switches a content area between three collection lists with a radio group. Each fragment is
 * created once, and the same instance is put back with replace whenever its tab is chosen. The
 * scenery list shows first.
 */
package com.zero.app.scenicmap.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;

/**
 * The logged-in user's collections in three tabs: sceneries, voices and tracks.
 */
public class MyCollectedActivity extends BaseActivity {

	private Fragment sceneryFragment, voiceFragment, zujiFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collected);
		((TextView) findViewById(R.id.title)).setText(R.string.my_collected);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sceneryFragment = CollectedSceneryFragment.newInstanece();
		voiceFragment = CollectedVoiceFragment.newInstanece();
		zujiFragment = CollectedZujiFragment.newInstanece();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, sceneryFragment).commitAllowingStateLoss();
		((RadioGroup) findViewById(R.id.radiogroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// left_button picks sceneries, middle_button picks voices, and any other checked
				// id picks the tracks list.
				Fragment fragment = checkedId == R.id.left_button ? sceneryFragment
						: checkedId == R.id.middle_button ? voiceFragment : zujiFragment;
				// commitAllowingStateLoss lets the swap happen even after the activity has saved
				// its state; in that case the change is not part of the saved state.
				getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, fragment).commitAllowingStateLoss();
			}
		});
	}
}
