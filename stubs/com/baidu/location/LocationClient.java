// Stand-in for the Baidu location SDK's LocationClient. The location is a device, so this reports
// a position taken from a setting: the system property "baidu.location" as "lat,lng" (BD09
// degrees), read anew for each fix, defaulting to the app's default place 25.289301,110.290816
// (Constants.GL_LAT/GL_LNG); accuracy 10 m, heading and speed 0. Fixes reach the registered
// listeners on the main looper: one soon after start() or requestLocation(), then one every scan
// span ms while started, if the option sets a span.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static final double DEFAULT_LAT = 25.289301;
    private static final double DEFAULT_LNG = 110.290816;

    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = readLocation();
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(location);
            }
            if (started && option.scanSpan > 0) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void setForBaiduMap(boolean forBaiduMap) {
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(report);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    public boolean isStarted() {
        return started;
    }

    /** Asks for a fix now; 0 if it will come, 1 if the client is not started. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        handler.removeCallbacks(report);
        handler.post(report);
        return 0;
    }

    private static BDLocation readLocation() {
        double lat = DEFAULT_LAT, lng = DEFAULT_LNG;
        String setting = System.getProperty("baidu.location");
        if (setting != null) {
            String[] parts = setting.split(",");
            try {
                double settingLat = Double.parseDouble(parts[0].trim());
                double settingLng = Double.parseDouble(parts[1].trim());
                lat = settingLat;
                lng = settingLng;
            } catch (RuntimeException e) {
                System.err.println("baidu.location is not \"lat,lng\": " + setting);
            }
        }
        return new BDLocation(lat, lng, 10f, 0f, 0f);
    }
}
