/*
 * Shows an ordered list of TrackPoints as markers numbered from 1, with each number rendered from
 * a layout to a bitmap. Those bitmaps are cached by number so redraws reuse them. An optional
 * polyline through the valid points is drawn in a separate GraphicsOverlay that the constructor
 * adds to the map. countLatLng counts the points with nonzero, non-NaN coordinates and sizes the
 * polyline array, so every path that adds points calls checkLatLng first. Bounds are tracked in E6
 * units from the marker positions.
 */
package com.zero.app.scenicmap.bd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.TrackPoint;
import com.zero.app.scenicmap.util.LatLonUtil;

import java.util.ArrayList;

public class TrackPointOverlay extends ItemizedOverlay<TrackPointOverlayItem> {

	/**
	 * Holds only the polyline, which line() clears before each redraw.
	 */
	private GraphicsOverlay graphicsOverlay;
	private Resources mRes;
	private ArrayList<TrackPoint> points;
	private MapView mMapView;
	/**
	 * Keys are marker numbers, not points, so number 3 reuses the same bitmap whichever point
	 * holds position 3.
	 */
	private SparseArray<Bitmap> bitmaps;
	private LayoutInflater mLayoutInflater;
	/**
	 * Stores the last mode passed to line(); refresh redraws with it.
	 */
	private boolean isLined = false;
	private int minLat = Integer.MAX_VALUE;
	private int maxLat = Integer.MIN_VALUE;
	private int minLon = Integer.MAX_VALUE;
	private int maxLon = Integer.MIN_VALUE;
	/**
	 * Used as the polyline array length in line(); it must be reset whenever points are cleared or
	 * recounted.
	 */
	private int countLatLng;

	public TrackPointOverlay(Context context, MapView mapView) {
		// The cpt drawable is only the default marker; each item replaces it with its numbered
		// bitmap.
		super(context.getResources().getDrawable(R.drawable.cpt), mapView);
		mRes = context.getResources();
		mMapView = mapView;
		points = new ArrayList<TrackPoint>();
		bitmaps = new SparseArray<Bitmap>();
		mLayoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);
	}

	public boolean isLined() {
		return isLined;
	}

	public void line(boolean isLine) {
		// The old line is always removed and isLined keeps the asked mode; with isLine false, no
		// points or no valid coordinates nothing is redrawn.
		graphicsOverlay.removeAll();
		isLined = isLine;
		if (isLine && points.size() > 0 && countLatLng > 0) {
			// 构建线
			Geometry geometry = new Geometry();
			synchronized (points) {
				// The n < length guard stops writes past countLatLng slots if the list holds more
				// valid points than were counted.
				GeoPoint[] geoPoints = new GeoPoint[countLatLng];
				int n = 0;
				for (int i = 0; i < points.size(); i++) {
					TrackPoint tp = points.get(i);
					if (tp.lat == 0 || Double.isNaN(tp.lat) || tp.lng == 0 || Double.isNaN(tp.lng)) {
						// 跳过无效的位置信息
						continue;
					}
					if (n < geoPoints.length) {
						// The line uses a plain multiply and truncate, for example 40.5 becomes
						// 40500000, while the markers go through LatLonUtil.fromLatLngToGeoPoint.
						geoPoints[n++] = new GeoPoint((int) (tp.lat * 1E6), (int) (tp.lng * 1E6));
					}
				}
				geometry.setPolyLine(geoPoints);
			}
			// 设置样式
			Symbol symbol = new Symbol();
			Symbol.Color color = symbol.new Color();
			color.red = 43;
			color.green = 142;
			color.blue = 219;
			color.alpha = 255;
			// The line is opaque (alpha 255) and 4 wide.
			symbol.setLineSymbol(color, 4);
			Graphic graphic = new Graphic(geometry, symbol);
			graphicsOverlay.setData(graphic);
		}
	}

	/**
	 * Returns the live list; changes made through it reach countLatLng and the markers only after
	 * refresh.
	 */
	public ArrayList<TrackPoint> getPoints() {
		return points;
	}

	/**
	 * Meant as the last call, since points is null afterwards; items are removed before their
	 * bitmaps are recycled.
	 */
	public void destroy() {
		if (points != null) {
			points.clear();
			points = null;
			countLatLng = 0;
		}
		removeAll();
		if (bitmaps != null) {
			int len = bitmaps.size();
			for (int i = 0; i < len; i++) {
				if (!bitmaps.valueAt(i).isRecycled()) {
					bitmaps.valueAt(i).recycle();
				}
			}
			bitmaps.clear();
		}
	}

	/**
	 * 把view转为bitmap
	 * 
	 * @param view
	 * @return
	 */
	private static Bitmap convertViewToBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * Taps are consumed with no action.
	 */
	@Override
	public boolean onTap(int i) {
		return true;
	}

	/**
	 * 清空数据
	 */
	public void clear() {
		// The drawn line, isLined and the bitmap cache are kept; the line goes only when line() is
		// next called.
		points.clear();
		countLatLng = 0;
		resetBound();
		removeAll();
	}

	/**
	 * 地图要进行切换的时候，重新绘制标注等信息
	 */
	public void refresh() {
		// Rebuilds every marker with its 1-based number and recounts the valid coordinates, then
		// redraws the line only if one was shown before.
		resetBound();
		removeAll();
		// The count is zeroed before the loop so that the recount does not add to the old total.
		countLatLng = 0;
		int length = points.size();
		for (int i = 0, j = 1; i < length; i++, j++) {
			checkLatLng(points.get(i));
			addOverlayItem(points.get(i), j);
		}
		line(isLined);
	}

	/**
	 * 添加一个轨迹点在指定的位置，pos从1开始
	 * 
	 * @param c
	 * @param pos
	 * @param drawline
	 */
	public void addTrackPoint(TrackPoint c, int pos, boolean drawline) {
		// pos is clamped: 0 or less, or an empty list, inserts at the front; pos past the size
		// appends. With 3 points, pos 3 goes before the last point, pos 4 or 5 becomes 4.
		if (pos <= 0 || points.size() == 0) {
			pos = 1;
		} else if (pos > points.size()) {
			pos = points.size() + 1;
		}
		checkLatLng(c);
		// pos is 1-based, so it becomes list index pos - 1.
		points.add(pos - 1, c);
		resetBound();
		// Every marker is rebuilt because the numbers after the insertion shift; inserting at pos
		// 2 of 3 turns the old 2 and 3 into 3 and 4.
		removeAll();
		synchronized (points) {
			for (int i = 0, j = 1, length = points.size(); i < length; i++, j++) {
				addOverlayItem(points.get(i), j);
			}
		}
		line(drawline);
	}

	/**
	 * 添加一个轨迹点
	 * 
	 * @param c
	 * @param drawline
	 */
	public synchronized void addTrackPoint(TrackPoint c, boolean drawline) {
		// Appending shifts no numbers, so only the new marker is added, numbered with the new
		// size, and the bounds grow from it.
		checkLatLng(c);
		points.add(c);
		addOverlayItem(c, points.size());
		line(drawline);
	}

	private void checkLatLng(TrackPoint c) {
		// A point with lat or lng exactly 0 or NaN is left out of the count and the line, but it
		// still gets a marker.
		if (c.lat == 0 || Double.isNaN(c.lat) || c.lng == 0 || Double.isNaN(c.lng)) {
			return;
		} else {
			countLatLng++;
		}
	}

	/**
	 * 添加一堆轨迹点
	 * 
	 * @param clist
	 * @param drawline
	 */
	public void addTrackPoints(ArrayList<TrackPoint> clist, boolean drawline) {
		// Works like repeated single appends, but the line is redrawn once after the loop.
		for (TrackPoint s : clist) {
			checkLatLng(s);
			points.add(s);
			addOverlayItem(s, points.size());
		}
		line(drawline);
	}

	private void addOverlayItem(TrackPoint c, int index) {
		// The bounds grow from this converted point, in E6 units.
		GeoPoint geopoint = LatLonUtil.fromLatLngToGeoPoint(c.lat, c.lng);
		maxLon = Math.max(geopoint.getLongitudeE6(), maxLon);
		maxLat = Math.max(geopoint.getLatitudeE6(), maxLat);
		minLon = Math.min(geopoint.getLongitudeE6(), minLon);
		minLat = Math.min(geopoint.getLatitudeE6(), minLat);
		TrackPointOverlayItem item = new TrackPointOverlayItem(geopoint, "", "");
		// A bitmap is built only the first time a number is needed.
		Bitmap b = bitmaps.get(index);
		if (b == null) {
			TextView textView = (TextView) mLayoutInflater.inflate(R.layout.trackpoint, null);
			textView.setText(String.valueOf(index));
			textView.invalidate();
			b = convertViewToBitmap(textView);
			bitmaps.put(index, b);
		}
		item.setMarker(new BitmapDrawable(mRes, b));
		item.setTrackPoint(c);
		item.setAnchor(2);
		addItem(item);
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
	 * The Rect holds longitude as x and latitude as y, in E6 units.
	 */
	public Rect getBound() {
		return new Rect(minLon, minLat, maxLon, maxLat);
	}

	private void resetBound() {
		minLat = Integer.MAX_VALUE;
		maxLat = Integer.MIN_VALUE;
		minLon = Integer.MAX_VALUE;
		maxLon = Integer.MIN_VALUE;
	}
}
