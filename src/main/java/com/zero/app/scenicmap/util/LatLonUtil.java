package com.zero.app.scenicmap.util;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Coordinate helpers. Sceneries and facilities come in WGS84; the map and the location fix use
 * Baidu's BD09, in GeoPoints of microdegrees.
 */
public class LatLonUtil {

    private static final double EARTH_RADIUS = 6378137.0;

    // Krasovsky 1940 ellipsoid, used by GCJ-02
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * WGS84 to GCJ-02, then GCJ-02 to BD09. Points outside China are only shifted by the BD09 step.
     */
    public static GeoPoint fromWgs84ToBaidu(double lat, double lng) {
        double gcjLat = lat;
        double gcjLng = lng;
        if (!outOfChina(lat, lng)) {
            double dLat = transformLat(lng - 105.0, lat - 35.0);
            double dLng = transformLng(lng - 105.0, lat - 35.0);
            double radLat = lat / 180.0 * Math.PI;
            double magic = Math.sin(radLat);
            magic = 1 - EE * magic * magic;
            double sqrtMagic = Math.sqrt(magic);
            dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
            dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
            gcjLat = lat + dLat;
            gcjLng = lng + dLng;
        }
        double z = Math.sqrt(gcjLng * gcjLng + gcjLat * gcjLat) + 0.00002 * Math.sin(gcjLat * X_PI);
        double theta = Math.atan2(gcjLat, gcjLng) + 0.000003 * Math.cos(gcjLng * X_PI);
        double bdLng = z * Math.cos(theta) + 0.0065;
        double bdLat = z * Math.sin(theta) + 0.006;
        return fromLatLngToGeoPoint(bdLat, bdLng);
    }

    private static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    public static GeoPoint fromLatLngToGeoPoint(double lat, double lng) {
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
    }

    /**
     * Microdegrees to degrees.
     */
    public static double fromGeoToLatLng(int e6) {
        return e6 / 1E6;
    }

    /**
     * Great-circle distance in metres.
     */
    public static double getDistance(GeoPoint p1, GeoPoint p2) {
        return getDistance(fromGeoToLatLng(p1.getLongitudeE6()), fromGeoToLatLng(p1.getLatitudeE6()),
                fromGeoToLatLng(p2.getLongitudeE6()), fromGeoToLatLng(p2.getLatitudeE6()));
    }

    /**
     * Great-circle distance in metres between (lng1, lat1) and (lng2, lat2), in degrees.
     */
    public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double dLat = radLat2 - radLat1;
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * False for a missing value (NaN), a value out of range, or 0 and Double.MIN_VALUE, which the
     * location SDK reports when it has no fix.
     */
    public static boolean isLocationValid(double lat, double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return false;
        }
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return false;
        }
        return Math.abs(lat) > Double.MIN_VALUE && Math.abs(lng) > Double.MIN_VALUE;
    }
}
