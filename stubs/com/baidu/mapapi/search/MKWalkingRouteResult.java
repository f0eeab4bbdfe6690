// Stand-in for the Baidu map SDK's MKWalkingRouteResult (a walking-route result handed to MKSearchListener); the
// app makes no such search, so MKSearch never produces one.
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
