/*
 * Draws a filled circle and a radius label for each SPoint on a Baidu MapView. Each point is
 * converted from WGS84 to Baidu coordinates, then becomes a circle Graphic in this overlay and a
 * TextItem in a companion TextOverlay that the constructor adds to the map. setScenicList clears
 * both overlays and redraws them from a collection, and destroy takes the text overlay back off
 * the map.
 */
package com.zero.app.scenicmap.bd;

import android.graphics.Typeface;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.map.TextItem;
import com.baidu.mapapi.map.TextOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.util.LatLonUtil;

import java.util.Collection;

public class PoiBoundOverlay extends GraphicsOverlay {
	
	private MapView mMapView;
	private TextOverlay textOverlay;

	public PoiBoundOverlay(MapView mapView) {
		super(mapView);
		this.mMapView = mapView;
		// The labels live in their own overlay, registered on the map here and removed again only
		// by destroy.
		textOverlay = new TextOverlay(mMapView);
		mMapView.getOverlays().add(textOverlay);
	}

	public void setScenicList(Collection<SPoint> scenicList) {
		// Both overlays are emptied first, so each call shows only the given collection.
		removeAll();
		textOverlay.removeAll();
		for (SPoint s : scenicList) {
			setData(drawCircle(s));
			textOverlay.addText(drawText(s));
		}
	}
	
	/**
	 * Meant as the last call: the text overlay is removed from the map and the map reference is
	 * dropped.
	 */
	public void destroy() {
		removeAll();
		textOverlay.removeAll();
		mMapView.getOverlays().remove(textOverlay);
		mMapView = null;
	}

	/**
	 * Places a label at the same converted coordinate as drawCircle, with the point's radius
	 * turned into its text by String.valueOf.
	 */
	public TextItem drawText(SPoint spoint) {
		GeoPoint pt1 = LatLonUtil.fromWgs84ToBaidu(spoint.getLat(), spoint.getLng());

		TextItem item = new TextItem();
		item.pt = pt1;
		item.text = String.valueOf(spoint.getRadius());

		item.fontSize = 40;
		Symbol symbol = new Symbol();
		// The background has alpha 0, so it is fully transparent and only the bold text shows.
		Symbol.Color bgColor = symbol.new Color();
		bgColor.red = 0;
		bgColor.blue = 0;
		bgColor.green = 0;
		bgColor.alpha = 0;
		// The text colour is opaque (alpha 255) pure blue.
		Symbol.Color fontColor = symbol.new Color();
		fontColor.alpha = 255;
		fontColor.red = 0;
		fontColor.green = 0;
		fontColor.blue = 255;

		item.align = 0;
		item.typeface = Typeface.DEFAULT_BOLD;
		item.fontColor = fontColor;
		item.bgColor = bgColor;

		return item;
	}

	/**
	 * 绘制圆圈
	 * 
	 * @param spoint
	 * @return
	 */
	public Graphic drawCircle(SPoint spoint) {
		// 构建圆
		GeoPoint pt = LatLonUtil.fromWgs84ToBaidu(spoint.getLat(), spoint.getLng());
		Geometry circle = new Geometry();
		// The radius is passed through unchanged, so the label text and the circle size come from
		// the same value.
		circle.setCircle(pt, spoint.getRadius());
		// 设置样式
		Symbol circleSymbol = new Symbol();
		Symbol.Color circle_centers = circleSymbol.new Color();
		circle_centers.red = 170;
		circle_centers.green = 165;
		circle_centers.blue = 237;
		// An alpha of 126 out of 255 leaves the fill about half transparent, so the map shows
		// through the circle.
		circle_centers.alpha = 126;
		Symbol.Stroke stroke = new Symbol.Stroke(2, circleSymbol.new Color(0xff9f99ee));
		circleSymbol.setSurface(circle_centers, 1, 3, stroke);
		Graphic graphic = new Graphic(circle, circleSymbol);
		return graphic;
	}
}
