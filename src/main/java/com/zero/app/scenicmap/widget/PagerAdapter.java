package com.zero.app.scenicmap.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a VerticalViewPager, as the support library's PagerAdapter does for
 * ViewPager: the pager asks for a page's object when the page comes near and gives it back when
 * it moves away.
 */
public abstract class PagerAdapter {

	public abstract int getCount();

	/**
	 * Whether view is the page view of object, as returned by instantiateItem.
	 */
	public abstract boolean isViewFromObject(View view, Object object);

	/**
	 * Adds the page's view to container and returns an object that stands for the page.
	 */
	public abstract Object instantiateItem(ViewGroup container, int position);

	/**
	 * Removes the page from container.
	 */
	public abstract void destroyItem(ViewGroup container, int position, Object object);
}
