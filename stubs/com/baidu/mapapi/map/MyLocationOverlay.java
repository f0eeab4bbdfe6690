// Stand-in for the Baidu map SDK's MyLocationOverlay: keeps the user's position, its marker,
// display mode and whether the compass shows.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

public class MyLocationOverlay extends Overlay {
    private LocationData data;
    private Drawable marker;
    private LocationMode mode = LocationMode.NORMAL;
    private boolean compass;

    public MyLocationOverlay(MapView mapView) {
    }

    public void setData(LocationData data) {
        this.data = data;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void enableCompass() {
        compass = true;
    }

    public void disableCompass() {
        compass = false;
    }

    public enum LocationMode {
        NORMAL
    }
}
