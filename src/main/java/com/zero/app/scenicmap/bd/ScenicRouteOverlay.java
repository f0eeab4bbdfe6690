/*
 * Subclasses the SDK's RouteOverlay, built from the hosting activity and map view, for routes
 * given as SPoint lists.
 */
package com.zero.app.scenicmap.bd;

import android.app.Activity;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.RouteOverlay;
import com.zero.app.scenicmap.bean.SPoint;

import java.util.List;

public class ScenicRouteOverlay extends RouteOverlay {

	public ScenicRouteOverlay(Activity activity, MapView mapView) {
		super(activity, mapView);
	}

	public void setRouteData(List<SPoint> spoints) {
	}
}
