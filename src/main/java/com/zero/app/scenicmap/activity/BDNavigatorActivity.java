package com.zero.app.scenicmap.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;

import java.util.TreeSet;

/**
 * Navigator screen started by BaiNavUtil with the navigation engine's config Bundle as extras.
 * It shows what that Bundle carries (the start and the end of the route).
 */
public class BDNavigatorActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bd_navigator);
		((TextView) findViewById(R.id.title)).setText(R.string.navigation);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		StringBuilder sb = new StringBuilder();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : new TreeSet<String>(extras.keySet())) {
				sb.append(key).append(": ").append(extras.get(key)).append('\n');
			}
		}
		((TextView) findViewById(R.id.content)).setText(sb.toString());
	}
}
