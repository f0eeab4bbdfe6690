/*
 * Serializable point of interest holding a name, an address and a latitude/longitude pair as
 * doubles.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;

public class BaiduPoi implements Serializable {
    public String address;
    public double lng;
    public double lat;
    public String name;
}
