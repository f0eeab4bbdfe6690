package com.zero.app.scenicmap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.widget.ListView;

/**
 * A ListView that reports how far its content has scrolled, in pixels, to its own listener. The
 * AbsListView scroll listener stays free for other uses.
 */
public class ObservableListView extends ListView {
	private OnScrollListener mOnScrollListener;
	/** Heights of the rows seen so far, by position. */
	private SparseIntArray mRowHeights = new SparseIntArray();
	private int mScrollY;

	public ObservableListView(Context context) {
		super(context);
	}

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener l) {
		this.mOnScrollListener = l;
	}

	/**
	 * AbsListView calls this whenever its rows move.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (getChildCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			mRowHeights.put(first + i, getChildAt(i).getHeight());
		}
		// rows above the first visible one, plus the part of the first one that is scrolled off
		int scrollY = -getChildAt(0).getTop();
		for (int i = 0; i < first; i++) {
			scrollY += mRowHeights.get(i);
		}
		if (scrollY != mScrollY) {
			int oldScrollY = mScrollY;
			mScrollY = scrollY;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollChanged(scrollY, oldScrollY);
			}
		}
	}

	public interface OnScrollListener {
		/**
		 * @param y the new scroll distance of the content
		 * @param oldy the previous one
		 */
		void onScrollChanged(int y, int oldy);
	}
}
