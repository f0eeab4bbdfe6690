/*
 * Shows one point of interest from the launching intent as a title and text. The back button
 * closes the screen, and the navigate button passes the user's last known location and the point's
 * coordinates to BaiNavUtil.baiduNav.
 */
package com.zero.app.scenicmap.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.util.BaiNavUtil;

public class BDPoiActivity extends BaseActivity implements OnClickListener {
	private SPoint poi;
	private TextView titleTv,contentTv;
	private View gotoBtn,returnBtn; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_bd_poi_layout);
		// initView must run first so that titleTv and contentTv exist before the point's text is
		// set on them.
		initView();
		poi = (SPoint) this.getIntent().getSerializableExtra("POI");
		titleTv.setText(poi.getName());
		contentTv.setText(poi.getRtext());
		contentTv.scrollTo(0, 0);
	}
	private void initView() {
		gotoBtn = this.findViewById(R.id.nav_layout);
		returnBtn = this.findViewById(R.id.back_button);
		gotoBtn.setOnClickListener(this);
		returnBtn.setOnClickListener(this);
		titleTv = (TextView)findViewById(R.id.title);
		contentTv = (TextView)findViewById(R.id.content);
	}
	@Override
	public void onClick(View v) {
		if(v == returnBtn){
			finish();
		}else if(v == gotoBtn){
			// Navigation needs a starting point, so with no last location the screen only shows a
			// toast.
			if(mApp.getLastLocation()!=null){
				BaiNavUtil.baiduNav(this, mApp.getLastLocation().getLatitude(), mApp.getLastLocation().getLongitude(), poi.getLat(), poi.getLng());
			}else{
				Toast.makeText(this, R.string.cant_nav, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
