/*
 * Serializable point on a track holding position, time, text, image, voice with its duration, and
 * comment and like counts. TrackPointColumns maps these to the trackpoint table. Some column names
 * differ from the field names, such as image to img and voiceDuration to voice_duration.
 */
package com.zero.app.scenicmap.bean;

import android.provider.BaseColumns;

import java.io.Serializable;

public class TrackPoint implements Serializable {
    public int id;
    public int tid;
    public String uid;
    public double lng;
    public double lat;
    /**
     * Only content starts as empty text; image, voice and uid start null.
     */
    public String content = "";
    public boolean recommend;
    public long timestamp;
    public int commentCount;
    public int likeCount;
    public String image;
    public String voice;
    public int voiceDuration;


    public static class TrackPointColumns implements BaseColumns {
        public static final String TABLE_NAME = "trackpoint";
        public static final String COLUMN_NAME_TID = "tid";
        public static final String COLUMN_NAME_UID = "uid";
        public static final String COLUMN_NAME_TIME = "timestamp";
        public static final String COLUMN_NAME_LAT = "lat";
        public static final String COLUMN_NAME_LNG = "lng";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_IMG = "img";
        public static final String COLUMN_NAME_VOICE = "voice";
        public static final String COLUMN_NAME_VOICE_LENGTH = "voice_duration";
        public static final String COLUMN_NAME_RECOMMEND = "recommend";
    }
}
