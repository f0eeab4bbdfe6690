/*
 * Shows each Scenery as a map marker whose image is the scenery's name, inflated from a layout and
 * rendered to a bitmap. setSceneries rebuilds everything from a new list: it resets the bounds,
 * recycles the old bitmaps and adds one item per scenery with valid coordinates. While doing so it
 * tracks the min and max Baidu E6 latitude and longitude for the span getters and getBound. Taps
 * go to an optional listener and then centre the map on the tapped item.
 */
package com.zero.app.scenicmap.bd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

public class SceneriesOverlay extends ItemizedOverlay<SceneryOverlayItem> {

	private Resources mRes;
	private BitmapDrawable marker;
	/**
	 * Holds a copy of the last list given to setSceneries, including entries that got no marker.
	 */
	private ArrayList<Scenery> scenicSpotList;
	private MapView mMapView;
	/**
	 * These bitmaps back the current markers and are owned here; they are recycled when replaced
	 * or on destroy.
	 */
	private ArrayList<Bitmap> bitmaps;
	private LayoutInflater mLayoutInflater;
	private OnSceneryClickedListener mOnSceneryClickedListener;
	/**
	 * The bounds start at opposite extremes, so the first valid point sets all four values.
	 */
	private int minLat = Integer.MAX_VALUE;
	private int maxLat = Integer.MIN_VALUE;
	private int minLon = Integer.MAX_VALUE;
	private int maxLon = Integer.MIN_VALUE;

	public SceneriesOverlay(Context context, MapView mapView) {
		// An empty drawable serves only as the default marker, because each item sets its own
		// bitmap marker.
		super(new BitmapDrawable(context.getResources()), mapView);
		mRes = context.getResources();
		this.mMapView = mapView;
		marker = (BitmapDrawable) mRes.getDrawable(R.drawable.icon_openmap_mark);
		scenicSpotList = new ArrayList<Scenery>();
		bitmaps = new ArrayList<Bitmap>();
		mLayoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void destroy() {
		if (scenicSpotList != null) {
			scenicSpotList.clear();
			scenicSpotList = null;
		}
		// Items are removed before their bitmaps are recycled, so no shown marker is left drawing
		// a recycled bitmap.
		removeAll();
		if (bitmaps != null) {
			int len = bitmaps.size();
			for (int i = 0; i < len; i++) {
				if (!bitmaps.get(i).isRecycled()) {
					bitmaps.get(i).recycle();
				}
			}
			bitmaps.clear();
		}
	}

	/**
	 * 把view转为bitmap
	 * 
	 * @param resources
	 * @param view
	 * @return
	 */
	private static Bitmap convertViewToBitmap(Resources resources, View view) {
		// Measuring with UNSPECIFIED lets the unattached view take its natural size, and layout
		// must run before the drawing cache can hold anything.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	@Override
	public boolean onTap(int i) {
		try {
			// Any exception here, such as a bad index, is printed and the tap is still reported as
			// handled.
			SceneryOverlayItem item = (SceneryOverlayItem) getItem(i);
			if (mOnSceneryClickedListener != null) {
				mOnSceneryClickedListener.onSceneryClick(item);
			}
			// The map is centred on the item after the listener has run.
			mMapView.getController().setCenter(item.getPoint());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public synchronized void setSceneries(ArrayList<Scenery> sceneries) {
		if (sceneries != null) {
			try {
				// The bounds are reset so they cover only the new list's markers.
				resetBound();
				scenicSpotList.clear();
				scenicSpotList.addAll(sceneries);
				removeAll();
				// The old bitmaps are recycled only after removeAll has taken down the items that
				// drew them.
				if (bitmaps != null) {
					for (Bitmap mBitmap : bitmaps) {
						if (!mBitmap.isRecycled()) {
							mBitmap.recycle();
						}
					}
					bitmaps.clear();
				}
				List<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
				for (Scenery s : scenicSpotList) {
					// An entry whose lat or lng is exactly 0 or NaN stays in the list but gets no
					// marker and does not affect the bounds.
					if (s.getLat() == 0 || Double.isNaN(s.getLat()) || s.getLng() == 0 || Double.isNaN(s.getLng())) {
						continue;
					}
					// Conversion happens before the bounds update, so the bounds are in Baidu E6
					// units, not WGS84.
					GeoPoint geopoint = LatLonUtil.fromWgs84ToBaidu(s.getLat(), s.getLng());
					maxLon = Math.max(geopoint.getLongitudeE6(), maxLon);
					maxLat = Math.max(geopoint.getLatitudeE6(), maxLat);
					minLon = Math.min(geopoint.getLongitudeE6(), minLon);
					minLat = Math.min(geopoint.getLatitudeE6(), minLat);
					SceneryOverlayItem item = new SceneryOverlayItem(geopoint, "", "");
					// Each scenery inflates its own view, so every name gets a separate bitmap
					// that is kept in bitmaps.
					TextView textView = (TextView) mLayoutInflater.inflate(R.layout.scenery_popup, null);
					textView.setText(s.getName());
					textView.invalidate();
					Bitmap bitmap = convertViewToBitmap(mRes, textView);
					bitmaps.add(bitmap);
					item.setMarker(new BitmapDrawable(mRes, bitmap));
					item.setScenery(s);
					item.setAnchor(2);
					overlayItemList.add(item);
				}
				// All items are added in one call after the loop.
				addItem(overlayItemList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getLatSpanE6() {
		return maxLat - minLat;
	}

	@Override
	public int getLonSpanE6() {
		return maxLon - minLon;
	}

	/**
	 * The Rect holds longitude as x and latitude as y, in E6 units; for example, longitudes 116.3
	 * and 116.4 give left 116300000 and right 116400000.
	 */
	public Rect getBound() {
		return new Rect(minLon, minLat, maxLon, maxLat);
	}

	public void setOnSceneryClickedListener(OnSceneryClickedListener listener) {
		mOnSceneryClickedListener = listener;
	}

	public interface OnSceneryClickedListener {
		public void onSceneryClick(SceneryOverlayItem item);
	}

	private void resetBound() {
		minLat = Integer.MAX_VALUE;
		maxLat = Integer.MIN_VALUE;
		minLon = Integer.MAX_VALUE;
		maxLon = Integer.MIN_VALUE;
	}
}
