// Stand-in for the Baidu map SDK's offline city-map manager. The packages (country overview,
// provinces, cities, with sizes) come from the stand-ins' data file (com/baidu/mapapi/places.json);
// the download records are kept on the device, in the SharedPreferences "baidu_offline_map". There
// are no map tiles to fetch, so a download is a plain stand-in: one package at a time advances by
// 10% every 200 ms on the main looper, reported each step to the listener, until it is FINISHED;
// packages started meanwhile wait. pause suspends, start resumes, remove deletes the record.
package com.baidu.mapapi.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.PlaceData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
    public static final int TYPE_DOWNLOAD_UPDATE = 0;
    private static final int STEP = 10;
    private static final long STEP_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, MKOLUpdateElement> elements = new LinkedHashMap<Integer, MKOLUpdateElement>();
    private SharedPreferences prefs;
    private MKOfflineMapListener listener;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            int cityID;
            synchronized (MKOfflineMap.this) {
                MKOLUpdateElement e = first(MKOLUpdateElement.DOWNLOADING);
                if (e == null) {
                    return;
                }
                e.ratio = Math.min(100, e.ratio + STEP);
                if (e.ratio == 100) {
                    e.status = MKOLUpdateElement.FINISHED;
                    next();
                }
                save();
                cityID = e.cityID;
                if (first(MKOLUpdateElement.DOWNLOADING) != null) {
                    schedule();
                }
            }
            if (listener != null) {
                listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
            }
        }
    };

    /** Loads the records kept on the device; a download under way goes on. */
    public synchronized boolean init(MapView mapView, MKOfflineMapListener listener) {
        this.listener = listener;
        prefs = mapView.getContext().getApplicationContext()
                .getSharedPreferences("baidu_offline_map", Context.MODE_PRIVATE);
        elements.clear();
        try {
            JSONArray saved = new JSONArray(prefs.getString("elements", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject o = saved.getJSONObject(i);
                MKOLSearchRecord record = findPackage(o.getInt("id"));
                if (record != null) {
                    MKOLUpdateElement e = newElement(record);
                    e.status = o.getInt("status");
                    e.ratio = o.getInt("ratio");
                    elements.put(e.cityID, e);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (first(MKOLUpdateElement.DOWNLOADING) != null) {
            schedule();
        }
        return true;
    }

    public synchronized void destroy() {
        handler.removeCallbacks(step);
        listener = null;
    }

    /** The overview, the municipalities and the provinces (with their cities), as new records. */
    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        JSONObject data = PlaceData.get();
        ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
        list.add(record(data.optJSONObject("overview"), 0));
        JSONArray cities = data.optJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.optJSONObject(i);
            if (city.optString("name").equals(city.optString("province"))) {
                list.add(record(city, 2));
            }
        }
        JSONArray provinces = data.optJSONArray("provinces");
        for (int i = 0; i < provinces.length(); i++) {
            MKOLSearchRecord province = record(provinces.optJSONObject(i), 1);
            for (int j = 0; j < cities.length(); j++) {
                if (province.cityName.equals(cities.optJSONObject(j).optString("province"))) {
                    MKOLSearchRecord city = record(cities.optJSONObject(j), 2);
                    province.childCities.add(city);
                    province.size += city.size;
                }
            }
            list.add(province);
        }
        return list;
    }

    /** The cities named so, with or without the "市" suffix. */
    public ArrayList<MKOLSearchRecord> searchCity(String name) {
        ArrayList<MKOLSearchRecord> found = new ArrayList<MKOLSearchRecord>();
        JSONArray cities = PlaceData.get().optJSONArray("cities");
        for (int i = 0; name != null && i < cities.length(); i++) {
            if (PlaceData.cityKey(cities.optJSONObject(i).optString("name")).equals(PlaceData.cityKey(name))) {
                found.add(record(cities.optJSONObject(i), 2));
            }
        }
        return found;
    }

    /** A copy of the package's download record, or null if it has none. */
    public synchronized MKOLUpdateElement getUpdateInfo(int cityID) {
        MKOLUpdateElement e = elements.get(cityID);
        return e == null ? null : e.copy();
    }

    /** Copies of all download records, in the order they were started. */
    public synchronized ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        ArrayList<MKOLUpdateElement> list = new ArrayList<MKOLUpdateElement>();
        for (MKOLUpdateElement e : elements.values()) {
            list.add(e.copy());
        }
        return list;
    }

    /** Starts or resumes the download of a city or the overview; false if unknown or finished. */
    public synchronized boolean start(int cityID) {
        MKOLUpdateElement e = elements.get(cityID);
        if (e == null) {
            MKOLSearchRecord record = findPackage(cityID);
            if (record == null) {
                return false;
            }
            e = newElement(record);
            elements.put(cityID, e);
        } else if (e.status == MKOLUpdateElement.FINISHED) {
            return false;
        }
        if (e.status != MKOLUpdateElement.DOWNLOADING) {
            e.status = MKOLUpdateElement.WAITING;
            if (first(MKOLUpdateElement.DOWNLOADING) == null) {
                next();
            }
        }
        save();
        return true;
    }

    public synchronized boolean pause(int cityID) {
        MKOLUpdateElement e = elements.get(cityID);
        if (e == null || (e.status != MKOLUpdateElement.DOWNLOADING && e.status != MKOLUpdateElement.WAITING)) {
            return false;
        }
        boolean wasDownloading = e.status == MKOLUpdateElement.DOWNLOADING;
        e.status = MKOLUpdateElement.SUSPENDED;
        if (wasDownloading) {
            next();
        }
        save();
        return true;
    }

    public synchronized boolean remove(int cityID) {
        MKOLUpdateElement e = elements.remove(cityID);
        if (e == null) {
            return false;
        }
        if (e.status == MKOLUpdateElement.DOWNLOADING) {
            next();
        }
        save();
        return true;
    }

    /** Lets the first waiting package download. */
    private void next() {
        MKOLUpdateElement waiting = first(MKOLUpdateElement.WAITING);
        if (waiting != null) {
            waiting.status = MKOLUpdateElement.DOWNLOADING;
            schedule();
        }
    }

    private void schedule() {
        handler.removeCallbacks(step);
        handler.postDelayed(step, STEP_MS);
    }

    private MKOLUpdateElement first(int status) {
        for (MKOLUpdateElement e : elements.values()) {
            if (e.status == status) {
                return e;
            }
        }
        return null;
    }

    private void save() {
        JSONArray saved = new JSONArray();
        try {
            for (MKOLUpdateElement e : elements.values()) {
                saved.put(new JSONObject().put("id", e.cityID).put("status", e.status).put("ratio", e.ratio));
            }
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        prefs.edit().putString("elements", saved.toString()).apply();
    }

    /** The overview or a city of the data file with this id. */
    private static MKOLSearchRecord findPackage(int cityID) {
        JSONObject data = PlaceData.get();
        if (data.optJSONObject("overview").optInt("id") == cityID) {
            return record(data.optJSONObject("overview"), 0);
        }
        JSONArray cities = data.optJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            if (cities.optJSONObject(i).optInt("id") == cityID) {
                return record(cities.optJSONObject(i), 2);
            }
        }
        return null;
    }

    private static MKOLSearchRecord record(JSONObject o, int cityType) {
        MKOLSearchRecord r = new MKOLSearchRecord();
        r.cityID = o.optInt("id");
        r.cityName = o.optString("name");
        r.cityType = cityType;
        r.size = o.optInt("size");
        return r;
    }

    private static MKOLUpdateElement newElement(MKOLSearchRecord record) {
        MKOLUpdateElement e = new MKOLUpdateElement();
        e.cityID = record.cityID;
        e.cityName = record.cityName;
        e.serversize = record.size;
        return e;
    }
}
