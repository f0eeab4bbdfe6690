package com.zero.app.scenicmap.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress as a cloud that fills from the bottom, 0 to 100.
 */
public class CloudView extends View {
	private int progress;
	private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path cloud = new Path();

	public CloudView(Context context) {
		this(context, null);
	}

	public CloudView(Context context, AttributeSet attrs) {
		super(context, attrs);
		emptyPaint.setColor(Color.LTGRAY);
		fullPaint.setColor(Color.rgb(0x33, 0x99, 0xDD));
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// two small puffs and a large one on a flat base
		cloud.reset();
		float r = Math.min(w / 4f, h / 2.5f);
		float base = h - r * 0.2f;
		cloud.addCircle(w / 2f - r * 1.2f, base - r * 0.6f, r * 0.6f, Path.Direction.CW);
		cloud.addCircle(w / 2f, base - r, r, Path.Direction.CW);
		cloud.addCircle(w / 2f + r * 1.2f, base - r * 0.6f, r * 0.6f, Path.Direction.CW);
		cloud.addRect(w / 2f - r * 1.2f, base - r * 0.6f, w / 2f + r * 1.2f, base, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(cloud, emptyPaint);
		canvas.save();
		canvas.clipRect(0, getHeight() * (100 - progress) / 100f, getWidth(), getHeight());
		canvas.drawPath(cloud, fullPaint);
		canvas.restore();
	}
}
