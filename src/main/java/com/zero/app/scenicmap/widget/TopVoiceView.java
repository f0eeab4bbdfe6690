/*
 * A FrameLayout card that inflates top_voice_item and fills it from a Voice: cover image, speaker
 * avatar and sex icon, author name, like and collection counts with their selected state, and
 * facility name. Callers construct it, optionally register an ImageLoadListerner before refresh so
 * avatar loads are reported, call setLevel for the rank badge, and add it with addToLinearLayout.
 * Both images load asynchronously through Universal Image Loader. The cover bitmap from the last
 * completed load is kept in a field and read back through getCoverBitmap.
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
import com.zero.app.scenicmap.bean.Voice;
import com.zero.app.scenicmap.util.OSUtil;

public class TopVoiceView extends FrameLayout {
	/**
	 * Four rank badges: setLevel uses the first three for positions 0 to 2 and the fourth for
	 * every other position, negative ones included.
	 */
	public static final int[] HEAD_BG = {
		R.drawable.head_first,
		R.drawable.head_second,
		R.drawable.head_third,
		R.drawable.head_four,
	};
	/**
	 * Built once per view in init; both keep images in memory and disk caches, and only the avatar
	 * options draw through CircleBitmapDisplayer.
	 */
	private DisplayImageOptions coverOptions, headOptions;
	private ImageView headBg, imageIv, playIv, headIv, sexIv;
	private TextView sceneryNameTv, authorTv, likeTv, collectTv, seqTv;
	private ImageLoadListerner listener;
	/**
	 * Set only from the cover load callback, so it stays null until a cover load completes.
	 */
	private Bitmap bitmap;
	/**
	 * refresh writes text and selected state into these views; a caller holding them can update
	 * both without a new Voice.
	 */
	public TextView getLikeTextView() {
		return likeTv;
	}
	public TextView getCollectTextView() {
		return collectTv;
	}
	public View getPlayBtn() {
		return playIv;
	}
	public TopVoiceView(Context context) {
		super(context);
		init(context);
	}
	public TopVoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public TopVoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TopVoiceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }
	public void setHeadOnClickListener(OnClickListener l) {
		headIv.setOnClickListener(l);
	}
	/**
	 * Every constructor ends here, so the child views exist before any public method runs;
	 * inflating with attachToRoot true makes this view the parent, which is why findViewById on
	 * this finds them.
	 */
	private void init(Context context) {
		coverOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.showImageForEmptyUri(R.drawable.loading3)
		.showImageOnFail(R.drawable.loading3)
		.showImageOnLoading(R.drawable.loading3)
		.cacheInMemory(true)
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
		LayoutInflater.from(context).inflate(R.layout.top_voice_item, this, true);
		headBg = (ImageView) findViewById(R.id.headBg);
		imageIv = (ImageView) findViewById(R.id.imageIv);
		sceneryNameTv = (TextView) findViewById(R.id.scenery_name);
		sexIv = (ImageView) findViewById(R.id.sex);
		headIv = (ImageView) findViewById(R.id.headIv);
		authorTv = (TextView) findViewById(R.id.authorTv);
		playIv = (ImageView) findViewById(R.id.playBtn);
		likeTv = (TextView) findViewById(R.id.like_count);
		collectTv = (TextView) findViewById(R.id.collect_count);
		seqTv = (TextView) findViewById(R.id.seqTv);
	}
	/**
	 * Example: position 0 shows head_first and hides seqTv; position 5 shows head_four and seqTv
	 * reads "6", since the number shown is one-based; position -1 shows head_four with seqTv
	 * hidden.
	 */
	public void setLevel(int position) {
		if(position >= 0 && position < 3) {
			headBg.setImageResource(HEAD_BG[position]);
			seqTv.setVisibility(View.GONE);
		} else if(position >= 3) {
			headBg.setImageResource(HEAD_BG[3]);
			seqTv.setVisibility(View.VISIBLE);
			seqTv.setText(String.valueOf(position + 1));
		} else {
			headBg.setImageResource(HEAD_BG[3]);
			seqTv.setVisibility(View.GONE);
		}
	}
	/**
	 * A null voice returns at once and leaves every view as it was.
	 */
	public void refresh(Voice voice) {
		if(voice == null)
			return;
		if(!TextUtils.isEmpty(voice.cover)) {
			ImageLoader.getInstance().displayImage(voice.cover, imageIv, coverOptions, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingStarted(String imageUri, View view) {
			    }
			    @Override
			    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			    }
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			    	TopVoiceView.this.bitmap = loadedImage;
			    }
			});
		} else {
			// An empty cover shows the placeholder but does not clear a bitmap stored by an
			// earlier load, so getCoverBitmap can still return that one.
			imageIv.setImageResource(R.drawable.loading3);
		}
		// Sex code 1 picks the male icon and 2 the female icon; any other code or a null speaker
		// shows the unknown icon.
		if(voice.speaker != null && voice.speaker.sex == 1) {
			sexIv.setImageResource(R.drawable.ic_male);
		} else if(voice.speaker != null && voice.speaker.sex == 2) {
			sexIv.setImageResource(R.drawable.ic_female);
		} else {
			sexIv.setImageResource(R.drawable.ic_unknown);
		}
		if(voice.speaker != null && !TextUtils.isEmpty(voice.speaker.head)) {
	        ImageLoader.getInstance().displayImage(voice.speaker.head, headIv, headOptions, new SimpleImageLoadingListener() {
		        @Override
		        public void onLoadingStarted(String imageUri, View view) {
		        }
		        @Override
		        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		        }
		        @Override
		        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        	// The listener field is read when the load completes, so a listener set after
		        	// refresh but before completion is still called.
		        	if(listener !=  null) {
		        		listener.onLoaded(imageUri, loadedImage);
		        	}
		        }
            });
		} else {
			headIv.setImageResource(R.drawable.tou2);
		}
		// With a null speaker, authorTv keeps whatever visibility and text an earlier refresh
		// left.
		if(voice.speaker != null) {
		    	authorTv.setVisibility(View.VISIBLE);;
		    	authorTv.setText(voice.speaker.nickname);
		}
		// Counts are shown as plain decimal strings; the boolean flags drive the views' selected
		// drawable state.
		likeTv.setText(String.valueOf(voice.likeCount));
		likeTv.setSelected(voice.isLike);
		collectTv.setText(String.valueOf(voice.collection));
		collectTv.setSelected(voice.isCollected);
		sceneryNameTv.setText(voice.facilityName);
	}
	
	public Bitmap getCoverBitmap() {
		return bitmap;
	}
	public void setImageLoadListerner(ImageLoadListerner l) {
		listener = l;
	}
	public interface ImageLoadListerner {
		public void onLoaded(String imageUri, Bitmap loadedImage);
	}
	
	/**
	 * Width matches the parent and height wraps content; the 4 dp bottom margin is converted to
	 * pixels with the view's own context.
	 */
	public static void addToLinearLayout(LinearLayout l, TopVoiceView t) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = OSUtil.dip2px(t.getContext(), 4);
		l.addView(t, params);
	}
}
