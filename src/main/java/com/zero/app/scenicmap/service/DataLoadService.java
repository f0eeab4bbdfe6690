package com.zero.app.scenicmap.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.bean.Scenery;

import java.util.ArrayList;

/**
 * Loads every scenery of the city given in the "CITY" extra (allarea) on the IntentService worker
 * thread, and hands the list to CloudMapsApp.setCitySceneries on the main thread, where the map's
 * scenery overlay and the guide's proximity check read it.
 */
public class DataLoadService extends IntentService {
    private CloudMapsApiClient mClient;
    private Handler mHandler;

    public DataLoadService() {
        super("DataLoadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mClient = new CloudMapsApiClient(this, ((CloudMapsApp) getApplication()).getCMOLManager());
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String city = intent.getStringExtra("CITY");
        if (TextUtils.isEmpty(city)) {
            return;
        }
        final CloudMapsApp app = (CloudMapsApp) getApplication();
        Result result = mClient.allarea(city, app.getLang());
        if (result.statusCode == 1) {
            @SuppressWarnings("unchecked")
            final ArrayList<Scenery> sceneries = (ArrayList<Scenery>) result.mResult;
            mHandler.post(new Runnable() {
                public void run() {
                    app.setCitySceneries(sceneries);
                }
            });
        }
    }
}
