// Stand-in for the Baidu map SDK's status listener: MapView calls it on the main looper after its
// centre or zoom changed.
package com.baidu.mapapi.map;

public interface MKMapStatusChangeListener {
    void onMapStatusChange(MKMapStatus mapStatus);
}
