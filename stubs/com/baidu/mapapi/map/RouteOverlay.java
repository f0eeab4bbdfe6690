// Stand-in for the Baidu map SDK's RouteOverlay: shows an MKRoute; its start and end become the
// overlay's two items, so a tap on either reaches onTap.
package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKRoute;

public class RouteOverlay extends ItemizedOverlay<OverlayItem> {

    public RouteOverlay(Activity activity, MapView mapView) {
        super(null, mapView);
    }

    public void setData(MKRoute route) {
        removeAll();
        addItem(new OverlayItem(route.getStart(), "", ""));
        addItem(new OverlayItem(route.getEnd(), "", ""));
    }
}
