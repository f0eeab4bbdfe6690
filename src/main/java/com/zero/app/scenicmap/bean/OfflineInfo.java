/*
 * Serializable record of one area's offline package: ids and names, download state, local and
 * server sizes, url, timestamp and ratio. Implementing BaseColumns brings in Android's _ID and
 * _COUNT column names beside the COLUMN_NAME_ constants.
 */
package com.zero.app.scenicmap.bean;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * 离线包信息
 */
public class OfflineInfo implements Serializable, BaseColumns {

    public int sid;
    public String city;
    public String sceneryName;
    public int status;
    public long size;
    public long serversize;
    public String url;
    public long timestamp;
    public int ratio;

    /**
     * State codes 0 to 5 are plain ints, and nothing here checks that status holds one of them.
     */
    public static final int UNDEFINED = 0;
    public static final int DOWNLOADING = 1;
    public static final int WAITING = 2;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;
    public static final int REMOVED = 5;

    public static final String COLUMN_NAME_SID = "sid";
    public static final String COLUMN_NAME_CITY = "city";
    public static final String COLUMN_NAME_SNAME = "sname";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_SIZE = "size";
    public static final String COLUMN_NAME_SERVERSIZE = "serversize";
    public static final String COLUMN_NAME_URL = "url";
    public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
    public static final String COLUMN_NAME_RATIO = "ratio";
}
