// Stand-in for the Baidu map SDK's MapPoi (a base-map POI handed to MKMapViewListener); the
// stand-in map draws no base map, so none is ever made.
package com.baidu.mapapi.map;

public class MapPoi {
}
