/*
 * Displays the text of an announcement passed in the NOTICE extra, with a back button that closes
 * the screen.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Announcement;

public class PushActivity extends BaseActivity implements View.OnClickListener {

	private View backBtn;
	private TextView contentTv;
	private Announcement announcement;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push);
		
		announcement = (Announcement)getIntent().getSerializableExtra("NOTICE");

		initView();
		
		contentTv.setText(announcement.getRtext());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			announcement = (Announcement) intent.getSerializableExtra("NOTICE");
			contentTv.setText(announcement.getRtext());
		}
	}
	
	private void initView() {
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		contentTv = (TextView) findViewById(R.id.content);
	}
	
	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		}
	}

}
