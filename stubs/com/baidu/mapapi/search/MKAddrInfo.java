// Stand-in for the Baidu map SDK's MKAddrInfo: the answer of a reverse geocoding (type 1), the
// address components of the nearest city.
package com.baidu.mapapi.search;

public class MKAddrInfo {
    public int type;
    public MKGeocoderAddressComponent addressComponents;
}
