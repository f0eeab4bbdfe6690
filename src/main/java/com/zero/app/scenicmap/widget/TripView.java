/*
 * A FrameLayout card that inflates trip_item and fills it from a Track: cover, author avatar,
 * title, author name, like and comment counts, scenery name and image count. Its flow follows
 * TopVoiceView: construct, optionally set an ImageLoadListerner, refresh, and place with
 * addToLinearLayout. The cover bitmap from the last completed load is held in a field that
 * getCoverBitmap exposes and recyle frees. hideSomething removes the social fields from view.
 */
package com.zero.app.scenicmap.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.util.OSUtil;

public class TripView extends FrameLayout {
	private DisplayImageOptions tripOptions, headOptions;
	private ImageView imageIv, headIv;
	private TextView sceneryNameTv, countTv, titleTv, authorTv, likeTv, commentTv;
	private ImageLoadListerner listener;
	/**
	 * Null until a cover load completes; recyle releases its pixels but does not set it back to
	 * null.
	 */
	private Bitmap bitmap;
	public TripView(Context context) {
		super(context);
		init(context);
	}
	public TripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public TripView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TripView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }
	public void setHeadOnClickListener(OnClickListener l) {
		headIv.setOnClickListener(l);
	}
	/**
	 * The avatar options match TopVoiceView. The cover uses power-of-two sampling and stays out of
	 * the memory cache, since recyle frees it; the avatar is drawn round with the tou2 placeholder.
	 */
	private void init(Context context) {
		tripOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.showImageForEmptyUri(R.drawable.loading3)
		.showImageOnFail(R.drawable.loading3)
		.showImageOnLoading(R.drawable.loading3)
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		headOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.showImageForEmptyUri(R.drawable.tou2)
		.showImageOnFail(R.drawable.tou2)
		.showImageOnLoading(R.drawable.tou2)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new CircleBitmapDisplayer(2))
		.build();
		LayoutInflater.from(context).inflate(R.layout.trip_item, this, true);
		imageIv = (ImageView) findViewById(R.id.imageIv);
		sceneryNameTv = (TextView) findViewById(R.id.scenery_name);
		countTv = (TextView) findViewById(R.id.image_count);
		headIv = (ImageView) findViewById(R.id.headIv);
		titleTv = (TextView) findViewById(R.id.titleTv);
		authorTv = (TextView) findViewById(R.id.authorTv);
		likeTv = (TextView) findViewById(R.id.like_count);
		commentTv = (TextView) findViewById(R.id.comment_count);
	}
	/**
	 * A null track returns without touching any view.
	 */
	public void refresh(Track track) {
		if(track == null)
			return;
		if(!TextUtils.isEmpty(track.cover)) {
			ImageLoader.getInstance().displayImage(track.cover, imageIv, tripOptions, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingStarted(String imageUri, View view) {
			    }
			    @Override
			    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			    }
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			    	// The callback runs after displayImage returns, so bitmap is still null, or
			    	// holds an older cover, right after refresh.
			    	TripView.this.bitmap = loadedImage;
			    }
			});
		} else {
			// The placeholder is set, but any bitmap from an earlier cover stays stored and is
			// still the one recyle frees.
			imageIv.setImageResource(R.drawable.loading3);
		}
		if(!TextUtils.isEmpty(track.authorHead)) {
	        ImageLoader.getInstance().displayImage(track.authorHead, headIv, headOptions, new SimpleImageLoadingListener() {
		        @Override
		        public void onLoadingStarted(String imageUri, View view) {
		        }
		        @Override
		        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		        }
		        @Override
		        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        	// The listener is read at completion time, so setting it after refresh but
		        	// before the load ends still works.
		        	if(listener !=  null) {
		        		listener.onLoaded(imageUri, loadedImage);
		        	}
		        }
            });
		} else {
			headIv.setImageResource(R.drawable.tou2);
		}
		// Title and author are set visible or GONE on every call. For example, an empty title
		// collapses titleTv, and "Lake" shows it again.
		if(!TextUtils.isEmpty(track.title)) {
		    	titleTv.setVisibility(View.VISIBLE);
		    	titleTv.setText(track.title);
		} else {
	        titleTv.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(track.author)) {
	        authorTv.setVisibility(View.VISIBLE);
	        authorTv.setText(track.author);
		} else {
			authorTv.setVisibility(View.GONE);
		}
		// Likes, comments and image count are shown as decimal strings; unlike TopVoiceView, no
		// selected state is set.
		likeTv.setText(String.valueOf(track.likeCount));
		commentTv.setText(String.valueOf(track.commentCount));
		sceneryNameTv.setText(track.sceneryName);
		countTv.setText(String.valueOf(track.imgCount));
	}
	
	public static void addToLinearLayout(LinearLayout l, TripView t) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = OSUtil.dip2px(t.getContext(), 4);
		l.addView(t, params);
	}
	
	/**
	 * A later refresh makes authorTv visible again whenever track.author is non-empty, but never
	 * restores the like or comment counts.
	 */
	public void hideSomething() {
		//hide like and comment count and author info
		likeTv.setVisibility(View.GONE);
		commentTv.setVisibility(View.GONE);
		authorTv.setVisibility(View.GONE);
	}
	
	/**
	 * The isRecycled check makes repeated calls harmless; the field keeps the recycled bitmap
	 * afterwards.
	 */
	public void recyle() {
		if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	/**
	 * After recyle this returns a recycled bitmap rather than null, so callers should check
	 * isRecycled before drawing it.
	 */
	public Bitmap getCoverBitmap() {
		return bitmap;
	}
	/**
	 * Stored for later refreshes and read only in the avatar load callback; pass null to stop
	 * notifications.
	 */
	public void setImageLoadListerner(ImageLoadListerner l) {
		listener = l;
	}
	public interface ImageLoadListerner {
		public void onLoaded(String imageUri, Bitmap loadedImage);
	}
}
