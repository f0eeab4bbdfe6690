// Stand-in for the Baidu navigation SDK's manager. Navigation is an engine, so this is a plain
// stand-in: initEngine reports engineInitStart then engineInitSuccess, and the key check refuses
// (onAuthResult with status 1), all on the main looper; launchNavigator hands the app's listener,
// on the main looper, a Bundle describing the trip for the app's own navigator screen:
// "start_name", "start_latitude", "start_longitude", "end_name", "end_latitude", "end_longitude"
// (Strings and doubles, as given in the BNaviPoints) and "coordinate_type" (the points' type name).
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;

public class BaiduNaviManager {
    private static final int KEY_REFUSED = 1;
    private static BaiduNaviManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized BaiduNaviManager getInstance() {
        if (instance == null) {
            instance = new BaiduNaviManager();
        }
        return instance;
    }

    public void initEngine(Activity activity, String sdcardDir,
            final BNaviEngineManager.NaviEngineInitListener initListener,
            final LBSAuthManagerListener authListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (initListener != null) {
                    initListener.engineInitStart();
                    initListener.engineInitSuccess();
                }
                if (authListener != null) {
                    authListener.onAuthResult(KEY_REFUSED, "授权校验未通过");
                }
            }
        });
    }

    public void launchNavigator(Activity activity, BNaviPoint start, BNaviPoint end, int routeMode,
            boolean realNavigation, int option, final OnStartNavigationListener listener) {
        final Bundle trip = new Bundle();
        trip.putString("start_name", start.name);
        trip.putDouble("start_latitude", start.latitude);
        trip.putDouble("start_longitude", start.longitude);
        trip.putString("end_name", end.name);
        trip.putDouble("end_latitude", end.latitude);
        trip.putDouble("end_longitude", end.longitude);
        trip.putString("coordinate_type", start.coordinateType.name());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onJumpToNavigator(trip);
            }
        });
    }

    /** How launchNavigator hands on: to the app's navigator screen, or to a map-data download. */
    public interface OnStartNavigationListener {
        void onJumpToNavigator(Bundle configParams);

        void onJumpToDownloader();
    }
}
