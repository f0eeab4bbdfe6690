// Stand-in for the Baidu map SDK's MKGeocoderAddressComponent: the city of an address, with its
// "市" suffix (for example 桂林市).
package com.baidu.mapapi.search;

public class MKGeocoderAddressComponent {
    public String city;
}
