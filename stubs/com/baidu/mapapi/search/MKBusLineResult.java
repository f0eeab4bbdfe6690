// Stand-in for the Baidu map SDK's MKBusLineResult (a bus-line result handed to MKSearchListener); the
// app makes no such search, so MKSearch never produces one.
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
