package com.zero.app.scenicmap.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that is darkened by a translucent mask while it is hovered (touched).
 */
public class MaskImageView extends ImageView {
	private static final int MASK_COLOR = 0x66000000;
	private boolean hover;

	public MaskImageView(Context context) {
		this(context, null);
	}

	public MaskImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHover(boolean hover) {
		this.hover = hover;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (hover) {
			canvas.drawColor(MASK_COLOR);
		}
	}
}
