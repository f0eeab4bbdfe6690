/*
 * Serializable track with display strings, counters and a list of TrackPoint. String fields start
 * as empty text and id starts as -1, so unset fields read as "" and -1 rather than null or 0.
 * TrackColumns adds the track table and column names to BaseColumns' _ID and _COUNT.
 */
package com.zero.app.scenicmap.bean;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;

public class Track implements Serializable{

    public static final int FINISHED = 1;

    public String cover = "";
    public int id = -1;
    public String sceneryName = "";
    public String title = "";
    public String author = "";
    public String authorId = "";
    public String authorHead = "";
    public String uid = "";
    public int likeCount;
    public int collectCount;
    public int commentCount;
    public int imgCount;
    public int isCollected = 0;

    public int state;
    public long triptime;

    public ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();

    public static class TrackColumns implements BaseColumns {
        public static final String TABLE_NAME = "track";
        public static final String COLUMN_NAME_COVER = "cover";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_UID = "uid";
    }
}
