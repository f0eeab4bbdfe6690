// Stand-in for the Baidu map SDK's MKMapStatus: a map centre and zoom level, set on the map or
// reported by it.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKMapStatus {
    /** Zoom level; 0 or less leaves the map's zoom as it is. */
    public float zoom;
    /** Map centre; null leaves the centre as it is. */
    public GeoPoint targetGeo;
}
