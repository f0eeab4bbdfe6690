package com.zero.app.scenicmap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its vertical scroll position to a listener.
 */
public class ObservableScrollView extends ScrollView {
	private OnScrollListener mOnScrollListener;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener l) {
		this.mOnScrollListener = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollChanged(t, oldt);
		}
	}

	public interface OnScrollListener {
		/**
		 * @param y the new scroll position
		 * @param oldy the previous one
		 */
		void onScrollChanged(int y, int oldy);
	}
}
