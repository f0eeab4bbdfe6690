/*
 * Shows a swipeable intro of full-screen images, keeps a row of dot indicators in step with the
 * current page, and reveals a skip button only on the last page. onCreate wires the pager, its
 * adapter and the page listener, then lights the first dot; after that, onPageSelected drives both
 * the dots and the button. Tapping the button stores Constants.KEY_GUILD_SHOW as true in the
 * private config preferences, finishes this screen and opens HomeActivity.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.R;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * The order of the drawables is the page order, and the array's length sets the page count,
	 * the size of the adapter's image array and the last-page test.
	 */
	private final static int [] GUIDE_PICS = {R.drawable.guide1,R.drawable.guide2,R.drawable.guide3,R.drawable.guide4};
	
	private ViewPager mViewPager;
	private ViewPagerAdapter vpAdapter;
	private LinearLayout dotContainer;
	private SharedPreferences mConfig;
	private SharedPreferences.Editor editor;
	
	private ImageView skipBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		mConfig = getSharedPreferences(Constants.CONFIG_NAME, MODE_PRIVATE);
		editor = mConfig.edit();
		skipBtn = (ImageView) findViewById(R.id.skip);
		skipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is saved before this activity finishes
				// and HomeActivity starts.
				editor.putBoolean(Constants.KEY_GUILD_SHOW, true);
				editor.commit();
				finish();
				startActivity(new Intent(GuideActivity.this, HomeActivity.class));
			}
		});
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(this);
		dotContainer = (LinearLayout) findViewById(R.id.ll);
		vpAdapter = new ViewPagerAdapter(this);
		mViewPager.setAdapter(vpAdapter);
		// The first dot is lit by hand here rather than relying on a page-change callback for the
		// starting page.
		setCurDot(0);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int positon) {
		setCurDot(positon);
		// With four images this holds only for position 3; swiping back to any earlier page hides
		// the button again.
		if (positon >= GUIDE_PICS.length-1) {
			skipBtn.setImageResource(R.drawable.guide_skip);
			skipBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.info_fade_in));
			skipBtn.setVisibility(View.VISIBLE);
		} else {
			skipBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	/**
	 * Disables every dot and then enables only the one at positon, so the container needs at least
	 * as many children as there are pages.
	 */
	private void setCurDot(int positon) {
		for (int i = 0; i < dotContainer.getChildCount(); i++) 
			dotContainer.getChildAt(i).setEnabled(false);
		dotContainer.getChildAt(positon).setEnabled(true);
	}
	
	
	private class ViewPagerAdapter extends PagerAdapter {

		/**
		 * Every page view is built once in the constructor and reused, so swiping never creates
		 * new ImageViews.
		 */
		private ImageView [] imgs = new ImageView[GUIDE_PICS.length];
		
		public ViewPagerAdapter(Context context) {
			for (int i = 0; i < imgs.length; i++) {
				ImageView iv = new ImageView(context);
				iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				iv.setBackgroundResource(GUIDE_PICS[i]);
				imgs[i] = iv;
			}
		}
		
		@Override
		public int getCount() {
			return GUIDE_PICS.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by the view itself, which is exactly what instantiateItem returns.
			return view == object;
		}
		
		/**
		 * Removing the view first keeps it from being attached twice if it is still in the pager;
		 * index 0 inserts it ahead of the existing children.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager)container).removeView(imgs[position]);
			((ViewPager)container).addView(imgs[position], 0);
			return imgs[position];
		}
		

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView(imgs[position]);
		}
		
	}
}
