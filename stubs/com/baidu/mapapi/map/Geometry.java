// Stand-in for the Baidu map SDK's Geometry: the shape of a Graphic, a circle (centre and radius
// in metres) or a polyline, kept as given.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Geometry {
    private GeoPoint center;
    private int radius;
    private GeoPoint[] points;

    public void setCircle(GeoPoint center, int radius) {
        this.center = center;
        this.radius = radius;
        this.points = null;
    }

    public void setPolyLine(GeoPoint[] points) {
        this.points = points;
        this.center = null;
    }
}
