/*
 * Carries the TrackPoint a marker was built from; TrackPointOverlay sets it on every item it
 * creates, so code handed the item can reach the point.
 */
package com.zero.app.scenicmap.bd;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.bean.TrackPoint;

public class TrackPointOverlayItem extends OverlayItem {

	private TrackPoint point;

	public TrackPointOverlayItem(GeoPoint geoPoint, String title, String snippet) {
		super(geoPoint, title, snippet);
	}

	public TrackPoint getTrackPoint() {
		return point;
	}

	public void setTrackPoint(TrackPoint c) {
		this.point = c;
	}
}
