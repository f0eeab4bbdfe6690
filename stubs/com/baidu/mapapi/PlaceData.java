// Part of the Baidu map stand-ins, not an SDK class: loads their data file places.json (beside
// this file on the class path): the offline-map packages (overview, provinces, cities with their
// sizes in bytes), and the cities and places, in BD09 degrees, that MKSearch answers from.
package com.baidu.mapapi;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class PlaceData {
    private static JSONObject data;

    private PlaceData() {
    }

    public static synchronized JSONObject get() {
        if (data == null) {
            try {
                InputStream in = PlaceData.class.getResourceAsStream("places.json");
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                    data = new JSONObject(out.toString("UTF-8"));
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read com/baidu/mapapi/places.json", e);
            }
        }
        return data;
    }

    /** A city name without its "市" suffix, so that 桂林 and 桂林市 compare equal. */
    public static String cityKey(String name) {
        return name != null && name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
    }
}
