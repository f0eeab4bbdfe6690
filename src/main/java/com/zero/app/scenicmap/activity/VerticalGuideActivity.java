/*
 * Shows the first-run guide as four full-screen images in a vertical pager. Tapping the last image
 * stores KEY_GUILD_SHOW as true in the app's config preferences, closes this screen and opens
 * HomeActivity. The page-change callbacks do nothing.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.widget.PagerAdapter;
import com.zero.app.scenicmap.widget.VerticalViewPager;

public class VerticalGuideActivity extends BaseActivity implements VerticalViewPager.OnPageChangeListener{

	private static final int [] GUIDE_PICS = new int []{R.drawable.guide1,R.drawable.guide2,R.drawable.guide3,R.drawable.guide4};
	
	private VerticalViewPager mViewPager;
	private ViewPagerAdapter vewPagerAdapter;
	
	private SharedPreferences mConfig;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_v);
		mViewPager = (VerticalViewPager)findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(this);
		vewPagerAdapter = new ViewPagerAdapter(this);
		mViewPager.setAdapter(vewPagerAdapter);
		
		mConfig = getSharedPreferences(Constants.CONFIG_NAME, Context.MODE_PRIVATE);
		// Creating the editor after the adapter works because the last image uses it only on a
		// tap, after onCreate has finished.
		editor = mConfig.edit();
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	private class ViewPagerAdapter extends PagerAdapter{
		
		/**
		 * One view per picture, built once in the constructor and reused each time the pager shows
		 * that page.
		 */
		private ImageView [] imgs = new ImageView[GUIDE_PICS.length];
		
		public ViewPagerAdapter(Context context){
			for(int i=0;i<imgs.length;i++){
				ImageView iv = new ImageView(context);
				iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				iv.setBackgroundResource(GUIDE_PICS[i]);
				imgs[i] = iv;
				// the last page leaves the guide
				if(i==imgs.length - 1){
					iv.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							editor.putBoolean(Constants.KEY_GUILD_SHOW, true);
							// commit writes synchronously, so the flag is stored before the screen
							// closes.
							editor.commit();
							finish();
							startActivity(new Intent(VerticalGuideActivity.this,HomeActivity.class));
						}
					});
				}
			}
		}

		@Override
		public int getCount() {
			return GUIDE_PICS.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((VerticalViewPager)container).removeView(imgs[position]);
			((VerticalViewPager)container).addView(imgs[position], 0);
			// The view is detached from the container before being added at index 0, because a
			// view that still has a parent cannot be added again.
			return imgs[position];
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((VerticalViewPager)container).removeView(imgs[position]);
		}
	}
}
