/*
 * Full-screen pager over a list of image URLs, with a position label such as "3/5". Each page is a
 * fresh ImageView that the pager adapter adds to the container and the image loader fills. That
 * same view object is the page key that isViewFromObject and destroyItem work with. The activity
 * listens to page changes only to update the label.
 */
package com.zero.app.scenicmap.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;

import java.util.ArrayList;

/**
 * Pages through the image URLs given under "DATA", with "TITLE" in the bar and the position below.
 */
public class GalleryActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	private ArrayList<String> images;
	private TextView indexTv;
	private DisplayImageOptions options;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		images = (ArrayList<String>) getIntent().getSerializableExtra("DATA");
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("TITLE"));
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The loading4 drawable shows while a page's image loads and if loading fails; decoded
		// bitmaps are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading4)
				.showImageOnFail(R.drawable.loading4)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
		indexTv = (TextView) findViewById(R.id.index);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new GalleryAdapter());
		pager.setOnPageChangeListener(this);
		// Called by hand because setting the adapter does not report the first page, so the label
		// would stay empty until the first swipe.
		onPageSelected(0);
	}

	@Override
	public void onPageSelected(int position) {
		// position is zero-based: position 2 of 5 images reads "3/5".
		indexTv.setText((position + 1) + "/" + images.size());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	class GalleryAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(GalleryActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Each page fills the pager; FIT_CENTER keeps the whole image visible at its aspect
			// ratio.
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ImageLoader.getInstance().displayImage(images.get(position), imageView, options);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
