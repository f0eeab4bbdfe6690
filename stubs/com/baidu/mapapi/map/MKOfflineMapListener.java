// Stand-in for the Baidu map SDK's offline-map listener: MKOfflineMap calls it on the main looper
// with TYPE_DOWNLOAD_UPDATE and the city id whenever a package's download advanced.
package com.baidu.mapapi.map;

public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}
