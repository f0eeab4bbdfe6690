// Replacement for the LoopViewPager library (com.imbryk.viewPager): a support ViewPager that loops. Its adapter
// is wrapped with one extra page at each end: before the first page stands the last, after the last the first,
// and when paging comes to rest on one of those the pager jumps, without animation, to the real page. Positions
// given to and reported by it are the adapter's own. With boundary caching on, the views of the two end pages
// are kept when they leave, and used again when their page is next shown.
package com.imbryk.viewPager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public class LoopViewPager extends ViewPager {
	private LoopAdapter mLoopAdapter;
	private OnPageChangeListener mOuterListener;
	private boolean mBoundaryCaching;
	private int mLastPosition = -1;

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				int real = mLoopAdapter.toReal(position);
				if (real != mLastPosition) {
					mLastPosition = real;
					if (mOuterListener != null) {
						mOuterListener.onPageSelected(real);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mOuterListener != null && mLoopAdapter != null) {
					mOuterListener.onPageScrolled(mLoopAdapter.toReal(position), positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == SCROLL_STATE_IDLE && mLoopAdapter != null) {
					int inner = LoopViewPager.super.getCurrentItem();
					int target = mLoopAdapter.toInner(mLoopAdapter.toReal(inner));
					if (target != inner) {
						LoopViewPager.super.setCurrentItem(target, false);
					}
				}
				if (mOuterListener != null) {
					mOuterListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		LoopAdapter old = mLoopAdapter;
		mLoopAdapter = new LoopAdapter(adapter);
		mLoopAdapter.caching = mBoundaryCaching;
		mLastPosition = -1;
		super.setAdapter(mLoopAdapter);
		if (old != null) {
			old.destroyCached(this);
		}
		super.setCurrentItem(mLoopAdapter.toInner(0), false);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(mLoopAdapter == null ? item : mLoopAdapter.toInner(item));
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOuterListener = listener;
	}

	public void setBoundaryCaching(boolean flag) {
		mBoundaryCaching = flag;
		if (mLoopAdapter != null) {
			mLoopAdapter.caching = flag;
			if (!flag) {
				mLoopAdapter.destroyCached(this);
			}
		}
	}

	/** The app's adapter with an extra page at each end, once it has two pages or more. */
	private static class LoopAdapter extends PagerAdapter {
		private final PagerAdapter real;
		/** end-page objects kept by real position */
		private final SparseArray<Object> cache = new SparseArray<Object>();
		boolean caching;

		LoopAdapter(PagerAdapter real) {
			this.real = real;
		}

		private boolean loops() {
			return real.getCount() > 1;
		}

		int toReal(int inner) {
			int n = real.getCount();
			return loops() ? (inner - 1 + n) % n : inner;
		}

		int toInner(int position) {
			return loops() ? position + 1 : position;
		}

		@Override
		public int getCount() {
			return loops() ? real.getCount() + 2 : real.getCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return real.isViewFromObject(view, object);
		}

		@Override
		public void startUpdate(ViewGroup container) {
			real.startUpdate(container);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int realPosition = toReal(position);
			Object kept = cache.get(realPosition);
			if (kept != null) {
				cache.remove(realPosition);
				return kept;
			}
			return real.instantiateItem(container, realPosition);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (caching && loops() && (position == 0 || position == getCount() - 1)
					&& cache.get(toReal(position)) == null) {
				cache.put(toReal(position), object);
			} else {
				real.destroyItem(container, toReal(position), object);
			}
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			real.finishUpdate(container);
		}

		void destroyCached(ViewGroup container) {
			for (int i = 0; i < cache.size(); i++) {
				real.destroyItem(container, cache.keyAt(i), cache.valueAt(i));
			}
			cache.clear();
		}
	}
}
