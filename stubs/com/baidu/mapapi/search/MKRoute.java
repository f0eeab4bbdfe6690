// Stand-in for the Baidu map SDK's MKRoute: a route given by its start, end and the points it
// passes, as RouteOverlay shows it.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKRoute {
    private GeoPoint start;
    private GeoPoint end;
    private GeoPoint[] points;

    public void customizeRoute(GeoPoint start, GeoPoint end, GeoPoint[] points) {
        this.start = start;
        this.end = end;
        this.points = points;
    }

    public GeoPoint getStart() {
        return start;
    }

    public GeoPoint getEnd() {
        return end;
    }
}
