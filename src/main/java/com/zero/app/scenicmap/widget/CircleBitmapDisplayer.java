package com.zero.app.scenicmap.widget;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows a loaded image as a circle (CircleDrawable), with a white ring of the given width.
 */
public class CircleBitmapDisplayer implements BitmapDisplayer {
	private final int border;

	public CircleBitmapDisplayer() {
		this(0);
	}

	public CircleBitmapDisplayer(int border) {
		this.border = border;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		imageAware.setImageDrawable(new CircleDrawable(bitmap, border));
	}
}
