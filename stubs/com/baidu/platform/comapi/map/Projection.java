// Stand-in for the Baidu map SDK's Projection: turns a map point into view pixels; MapView hands
// out one that uses its own centre and zoom.
package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface Projection {
    /** Pixel position of the point in the map view; fills and returns out, or a new Point if null. */
    Point toPixels(GeoPoint point, Point out);
}
