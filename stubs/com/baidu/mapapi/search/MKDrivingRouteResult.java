// Stand-in for the Baidu map SDK's MKDrivingRouteResult (a driving-route result handed to MKSearchListener); the
// app makes no such search, so MKSearch never produces one.
package com.baidu.mapapi.search;

public class MKDrivingRouteResult {
}
