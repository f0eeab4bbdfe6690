// Replacement for the Baidu map SDK's MKSearch, answering from the stand-ins' data file
// (com/baidu/mapapi/places.json, see PlaceData). A POI search in a city finds the places of that
// city whose name or address contains the key; a suggestion search offers the names, in a given
// city or in any city, that contain the key; reverse geocoding answers the nearest city within
// 100 km. Results reach the listener on the main looper: POI results with type 11 and error 0
// (an empty result when nothing matches), suggestions and addresses with error 0, or a null result
// with error 100 when there is nothing to answer.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.PlaceData;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class MKSearch {
    private static final int TYPE_POI_LIST = 11;
    private static final int TYPE_REVERSE_GEOCODE = 1;
    private static final int ERROR_NOT_FOUND = 100;
    private static final double CITY_RANGE = 100000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKSearchListener listener;

    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
        return true;
    }

    public void destory() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public void poiSearchInCity(String city, String key) {
        final ArrayList<MKPoiInfo> found = new ArrayList<MKPoiInfo>();
        JSONArray pois = PlaceData.get().optJSONArray("pois");
        for (int i = 0; key != null && key.length() > 0 && i < pois.length(); i++) {
            JSONObject poi = pois.optJSONObject(i);
            String name = poi.optString("name");
            String address = poi.optString("address");
            if (sameCity(poi.optString("city"), city) && (name.contains(key) || address.contains(key))) {
                MKPoiInfo info = new MKPoiInfo();
                info.name = name;
                info.address = address;
                info.pt = toGeoPoint(poi);
                found.add(info);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetPoiResult(new MKPoiResult(found), TYPE_POI_LIST, 0);
                }
            }
        });
    }

    /** A city of null or "" means every city. */
    public void suggestionSearch(String key, String city) {
        final ArrayList<MKSuggestionInfo> found = new ArrayList<MKSuggestionInfo>();
        JSONArray pois = PlaceData.get().optJSONArray("pois");
        for (int i = 0; key != null && key.length() > 0 && i < pois.length(); i++) {
            JSONObject poi = pois.optJSONObject(i);
            boolean anyCity = city == null || city.length() == 0;
            if (poi.optString("name").contains(key) && (anyCity || sameCity(poi.optString("city"), city))) {
                MKSuggestionInfo info = new MKSuggestionInfo();
                info.key = poi.optString("name");
                info.city = poi.optString("city");
                found.add(info);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetSuggestionResult(found.isEmpty() ? null : new MKSuggestionResult(found),
                            found.isEmpty() ? ERROR_NOT_FOUND : 0);
                }
            }
        });
    }

    public void reverseGeocode(GeoPoint point) {
        JSONObject nearest = null;
        double best = CITY_RANGE;
        JSONArray cities = PlaceData.get().optJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            double d = DistanceUtil.getDistance(point, toGeoPoint(cities.optJSONObject(i)));
            if (d <= best) {
                best = d;
                nearest = cities.optJSONObject(i);
            }
        }
        final MKAddrInfo info;
        if (nearest == null) {
            info = null;
        } else {
            info = new MKAddrInfo();
            info.type = TYPE_REVERSE_GEOCODE;
            info.addressComponents = new MKGeocoderAddressComponent();
            info.addressComponents.city = nearest.optString("name");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetAddrResult(info, info == null ? ERROR_NOT_FOUND : 0);
                }
            }
        });
    }

    private static boolean sameCity(String a, String b) {
        return b != null && PlaceData.cityKey(a).equals(PlaceData.cityKey(b));
    }

    private static GeoPoint toGeoPoint(JSONObject place) {
        return new GeoPoint((int) Math.round(place.optDouble("lat") * 1E6),
                (int) Math.round(place.optDouble("lng") * 1E6));
    }
}
