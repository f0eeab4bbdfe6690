// Stand-in for the Baidu map SDK's MapController: moves and zooms its MapView (see MapView for the
// projection); compass, gesture and overlook settings have nothing to act on in the plain map.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setStatus(point, 0, false);
    }

    public void animateTo(GeoPoint point) {
        mapView.setStatus(point, 0, true);
    }

    public void setZoom(float zoom) {
        mapView.setStatus(null, zoom, false);
    }

    public void zoomIn() {
        mapView.setStatus(null, mapView.getZoomLevel() + 1, false);
    }

    public void zoomOut() {
        mapView.setStatus(null, mapView.getZoomLevel() - 1, false);
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(latSpanE6, lonSpanE6);
    }

    public void setMapStatusWithAnimation(MKMapStatus status) {
        mapView.setStatus(status.targetGeo, status.zoom, true);
    }

    public void enableClick(boolean enabled) {
        mapView.setClickEnabled(enabled);
    }

    public void setCompassMargin(int x, int y) {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
    }

    public void setRotationGesturesEnabled(boolean enabled) {
    }
}
