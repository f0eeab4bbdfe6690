/*
 * ImageView that sets its own height from its laid-out width and a width:height ratio. The ratio
 * comes from XML attributes and defaults to 1:1. The view registers for global layout in its
 * constructor. On the first layout pass it unregisters and writes height = width / scaleWidth *
 * scaleHeight into its layout params, so the ratio is applied once.
 */
package com.zero.app.scenicmap.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.util.OSUtil;

public class ScaleImageView extends ImageView implements
		ViewTreeObserver.OnGlobalLayoutListener {
	private static final String TAG = "ScaleImageView";
	/**
	 * Overwritten from attributes in the constructor; changed later only by setScale.
	 */
	private int scaleWidth = 1;
	private int scaleHeight = 1;
	//scaleWidth=3,scaleHeight=2,也就是3：2,图像按3：2显示
	private ViewTreeObserver mObserver;

	public ScaleImageView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mObserver = getViewTreeObserver();
		mObserver.addOnGlobalLayoutListener(this);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ScaleImageView, defStyleAttr, 0);
		// If an attribute is absent, the ratio defaults to 1:1, a square.
		scaleWidth = typedArray.getInteger(R.styleable.ScaleImageView_scaleWidth,
				1);
		scaleHeight = typedArray.getInteger(
				R.styleable.ScaleImageView_scaleHeight, 1);
		typedArray.recycle();
	}

	public ScaleImageView(Context context) {
		this(context, null);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onGlobalLayout() {
		int width = getWidth();
		// A ViewTreeObserver can stop being alive, and calling it then throws
		// IllegalStateException, so the current observer is fetched before removing the listener.
		if (!mObserver.isAlive()) {
			mObserver = getViewTreeObserver();
		}
		// Chooses between the API 16 removal method and its older, deprecated name, based on
		// OSUtil.hasJellyBean().
		if (OSUtil.hasJellyBean()) {
			mObserver.removeOnGlobalLayoutListener(this);
		} else {
			mObserver.removeGlobalOnLayoutListener(this);
		}
		ViewGroup.LayoutParams params = getLayoutParams();
		// Integer arithmetic divides first. A width of 1080 at 3:2 gives 360 * 2 = 720, and 1000
		// at 3:2 gives 333 * 2 = 666. A scaleWidth of 0 throws ArithmeticException.
		params.height = width / scaleWidth * scaleHeight;
		setLayoutParams(params);
	}

	public int getScaleWidth() {
		return scaleWidth;
	}

	public int getScaleHeight() {
		return scaleHeight;
	}

	/**
	 * Only stores the values. They take effect only if the first layout pass has not yet run,
	 * because the listener removes itself then.
	 */
	public void setScale(int scaleWidth, int scaleHeight) {
		this.scaleWidth = scaleWidth;
		this.scaleHeight = scaleHeight;
	}

}
