package com.zero.app.scenicmap.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Marker for a group of facilities: the number of the group in a round badge. The map draws it
 * from getSnapshot(), so the view itself need not be shown.
 */
public class ClusterView extends TextView {
	private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ClusterView(Context context) {
		this(context, null);
	}

	public ClusterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		badgePaint.setColor(Color.rgb(0xE0, 0x60, 0x20));
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		int padding = (int) (6 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
	}

	public void setNum(int num) {
		setText(String.valueOf(num));
	}

	/**
	 * Square, so that the badge is round.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int side = Math.max(getMeasuredWidth(), getMeasuredHeight());
		setMeasuredDimension(side, side);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, badgePaint);
		super.onDraw(canvas);
	}

	/**
	 * The view drawn at its own measured size, or null when that size is empty.
	 */
	public Bitmap getSnapshot() {
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		measure(spec, spec);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}
}
