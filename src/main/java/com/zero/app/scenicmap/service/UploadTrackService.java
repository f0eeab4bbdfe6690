/*
 * Uploads a user's locally stored track points and removes each one from the local database once
 * the server accepts it. onCreate builds the API client and takes the shared TrackDBHelper from
 * the application. onHandleIntent then reads the "UID" extra, loads that user's tracks and, for
 * each track, its points. Because IntentService handles intents one at a time on a worker thread,
 * the upload calls, which return their Result directly, run off the main thread.
 */
package com.zero.app.scenicmap.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.TrackPoint;
import com.zero.app.scenicmap.db.TrackDBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class UploadTrackService extends IntentService{
    private static final String TAG = "UploadTrackService";
    private CloudMapsApiClient mSApiClient;
    private TrackDBHelper helper;

    public UploadTrackService() {
        super("UploadTrackService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSApiClient = new CloudMapsApiClient(this, ((CloudMapsApp) getApplication()).getCMOLManager());
        helper = ((CloudMapsApp) getApplication()).getTrackDBHelper();

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            File file = null;
            String Uid = intent.getStringExtra("UID");
            // An intent without a non-empty "UID" extra does nothing.
            if (!TextUtils.isEmpty(Uid)){
                ArrayList<Track> list = helper.getTrackListByUid(Uid);
                if (list!=null){
                    Iterator<Track> iterator = list.iterator();
                    while (iterator.hasNext()){
                        Track track = iterator.next();
                        ArrayList<TrackPoint> trackPoints = helper.getTrackPointsByID(track.id);
                        for (TrackPoint bean:trackPoints){
                            // Empty image or voice paths become null, so the point is sent without
                            // that file.
                            file = TextUtils.isEmpty(bean.image)?null:new File(bean.image);
                            File voice= TextUtils.isEmpty(bean.voice)?null:new File(bean.voice);
                            // The local track id is sent as the parent id, and the recommend flag
                            // maps to 1 or 0.
                            Result    result = mSApiClient.createTrackPoint(String.valueOf(track.id), bean.uid, file, voice, bean.timestamp, bean.lat, bean.lng, bean.voiceDuration, bean.content, bean.recommend ? 1 : 0);
                            // A statusCode of 1 counts as success, and the point's row is deleted
                            // at once so a later run does not send it again.
                            if (result.statusCode==1){
                                helper.deleteTrackPoint(String.valueOf(bean.id));
                            }else {
                                // The first failure ends the whole run, leaving that point, the
                                // later points and their track in the database for the next run.
                                return ;
                            }
                        }

                        // Reached only when every point of this track has uploaded, so a track row
                        // is removed only after all its points are gone.
                        helper.deleteTrack(track.id);

                    }
                }

            }

        }

    }


}
