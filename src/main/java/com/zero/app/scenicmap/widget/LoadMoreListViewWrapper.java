/*
 * Acts as an AbsListView's scroll listener to detect when the list reaches its end and to estimate
 * how far it has scrolled. onScroll records the visible range and accumulates pixel offsets.
 * onScrollStateChanged uses that range to fire onLoadMore once when scrolling stops at the bottom.
 * isLoadingMore then blocks repeats until completeLoadMore is called. setDelegateView must be
 * called first, because it installs the listener and ignoreLoadMore needs the delegate.
 */
package com.zero.app.scenicmap.widget;

import android.view.View;
import android.widget.AbsListView;

public class LoadMoreListViewWrapper<T extends AbsListView> implements AbsListView.OnScrollListener{
	public interface LoadMoreListener{
		void onLoadMore();
		void onScrollStateChanged(AbsListView view, int scrollState);
		void onScrollDistanceChanged(int distance,int totalDistance);
	}
	public static int SCROLL_STATE_IDLE = 0;
	public static int SCROLL_STATE_TOUCH_SCROLL = 1;
	public static int SCROLL_STATE_FLING = 2;
	private int mFirstVisibleItem;
	private int mFirstVisibleTop;
	private int mPreviousHeight;
	private int mFirstVisibleHeight;
	private int mTotalScrollDistance;
	/**
	 * Running sum, as a negative number, of the heights of items that have left the top. Adding
	 * the first child's non-positive top gives the signed scroll offset.
	 */
	private int mMark;
	private int mVisibleItemCount,mTotalItemCount;
	private LoadMoreListener mListenr;
	private boolean isLoadingMore;
	private int scrollState;
	
	public boolean isLoadingMore(){
		return isLoadingMore;
	}
	public int getFirstVisibleItem(){
		return mFirstVisibleItem;
	}
	public int getVisibleItemCount(){
		return mVisibleItemCount;
	}
	public int getTotalItemCount(){
		return mTotalItemCount;
	}
	public int getScrollState(){
		return scrollState;
	}
	private T delegate;
	public void setDelegateView(T t){
		delegate = t;
		ignoreLoadMore(false);
	}
	public T getDelegateView(T t){
		return delegate;
	}
	public LoadMoreListViewWrapper(LoadMoreListener listener){
		this.mListenr = listener;
	}

	/**
	 * @param view The view whose scroll state is being reported
	 * @param scrollState The current scroll state. One of {@link #SCROLL_STATE_IDLE},
	 *        {@link #SCROLL_STATE_TOUCH_SCROLL} or {@link #SCROLL_STATE_FLING}.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Uses the range stored by the last onScroll. Example: first item 15 plus 5 visible
		// reaches a total of 20, so the trigger fires when scrolling goes idle.
		if(scrollState==SCROLL_STATE_IDLE && 
				mTotalItemCount>0
				&& (mFirstVisibleItem+mVisibleItemCount)>=mTotalItemCount
				&& mListenr!=null
				&& !isLoadingMore){//触发loadmore
			mListenr.onLoadMore();
			System.out.println("onLoadMore!!");
			// Stays true until completeLoadMore; if that is never called, no further onLoadMore is
			// fired.
			isLoadingMore=true;//标记为true
		}
		if(mListenr !=null){
			// Reports the delegate rather than the view argument; they are the same view when this
			// wrapper is its scroll listener.
			mListenr.onScrollStateChanged(delegate, scrollState);//通知接口滑单状态
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With no items there is no first child to measure, so the stored state is left unchanged.
		if(totalItemCount == 0){
			return;
		}
			//firstVisibleTop通过getChildAt(0).getTop()获得的值是一个负值，其绝对值即为当前滑动过的距离，第一项在未滑动时距离顶部的距离为0，因此负值可以直接是作为滑动过的距离来使用
			View firstChild = view.getChildAt(0);
			int firstVisibleTop = firstChild.getTop();
			int firstVisibleHeight = firstChild.getHeight();
			// At the top of the list the accumulated offset is reset, which clears any drift from
			// earlier estimates.
			if(firstVisibleItem == 0){
				mPreviousHeight = 0;
				mMark = 0;
			}
			
			// The item that just left the top was the previous first item, so its last measured
			// height is subtracted. It is also kept so it can be added back when that item
			// returns.
			if(firstVisibleItem>mFirstVisibleItem) {
				//往上滑动
				mPreviousHeight = mFirstVisibleHeight;
				mMark -= mFirstVisibleHeight;
			}else if(firstVisibleItem<mFirstVisibleItem){
				//往下滑动
				mMark += mPreviousHeight;
			}
			
			//通过计算可以得出滑动距离
			mTotalScrollDistance = mMark + firstVisibleTop;
			
			if (mListenr != null) {
				// The first value is the change in the first child's top since the last callback;
				// the second is the absolute total offset.
				mListenr.onScrollDistanceChanged(Math.abs(mFirstVisibleTop - firstVisibleTop),
						Math.abs(mTotalScrollDistance));
			}
			// Stored after the callback so that the next call compares against these values.
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			mTotalItemCount = totalItemCount;
			mFirstVisibleTop = firstVisibleTop;
			mFirstVisibleHeight = firstVisibleHeight;
	}
	public void completeLoadMore(){
		isLoadingMore=false;
	}
	
	/**
	 * A list holds a single scroll listener. True detaches this wrapper, so neither it nor the
	 * LoadMoreListener receives scroll events. False installs this wrapper, replacing any other
	 * scroll listener on the delegate.
	 */
	public void ignoreLoadMore(boolean ignore) {
		if (delegate == null) {
			throw new NullPointerException("You must call setDelegateView() first");
		}

		if(ignore) {
			delegate.setOnScrollListener(null);
		}else {
			delegate.setOnScrollListener(this);
		}
	}
}
