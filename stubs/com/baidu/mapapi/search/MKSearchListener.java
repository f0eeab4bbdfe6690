// Stand-in for the Baidu map SDK's search listener: MKSearch answers on the main looper through
// onGetPoiResult (type 11), onGetSuggestionResult and onGetAddrResult; an error code of 0 means
// success. The other callbacks belong to searches the app never makes.
package com.baidu.mapapi.search;

public interface MKSearchListener {
    void onGetPoiResult(MKPoiResult res, int type, int error);

    void onGetPoiDetailSearchResult(int type, int error);

    void onGetSuggestionResult(MKSuggestionResult res, int error);

    void onGetAddrResult(MKAddrInfo res, int error);

    void onGetWalkingRouteResult(MKWalkingRouteResult res, int error);

    void onGetTransitRouteResult(MKTransitRouteResult res, int error);

    void onGetDrivingRouteResult(MKDrivingRouteResult res, int error);

    void onGetBusDetailResult(MKBusLineResult res, int error);

    void onGetShareUrlResult(MKShareUrlResult res, int type, int error);
}
