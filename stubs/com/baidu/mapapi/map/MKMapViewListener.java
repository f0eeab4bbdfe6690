// Stand-in for the Baidu map SDK's map-view listener. MapView reports onMapLoadFinish once after
// registration and onMapAnimationFinish after each animated move; the stand-in map has no base-map
// POIs, screenshots or drag gestures, so the other callbacks are never made.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public interface MKMapViewListener {
    void onMapMoveFinish();

    void onClickMapPoi(MapPoi mapPoi);

    void onGetCurrentMap(Bitmap bitmap);

    void onMapAnimationFinish();

    void onMapLoadFinish();
}
