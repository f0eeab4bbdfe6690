/*
 * Scenic area built on SPoint that adds levelA, visit, like, sold, ticket and hotel counts, and an
 * OfflineInfo reference. ScenicSpotTable reuses SPoint's columns with the dy_maps table name and a
 * sort_time column. MapsGalleryTable names the gallery columns and three image folder paths under
 * /img_area/.
 */
package com.zero.app.scenicmap.bean;

/**
 * 景区信息
 */
public class Scenery extends SPoint {

    /** 最近访问时间，用于本地排序(内存) **/
    public long sort_time;

    public int levelA;

    public int visit;

    public int like;

    /** 订票总数 **/
    public int sold;

    /** 景区门票数 **/
    public int tickets;

    /** 周边酒店数 **/
    public int hotels;

    /** 该景区离线地图状态 **/
    public OfflineInfo offlineInfo;

    //Scenery数据库表 对应的内容
    public static class ScenicSpotTable extends SPoint.SPointColumns {
        public static final String TABLE_NAME = "dy_maps";

        public static final String COLUMN_NAME_SORT_TIME = "sort_time";
    }

    //景区相册
    public static class MapsGalleryTable {
        public static final String TABLE_NAME = "dy_mapsgallery";

        public static final String COLUMN_NAME_ID = "id";
        /**
         * mapsid is also the column name that Facility.FacilityTable uses for a facility's sid.
         */
        public static final String COLUMN_NAME_MAPSID = "mapsid";
        public static final String COLUMN_NAME_IMG_NAME = "img";
        public static final String COLUMN_NAME_IMG_DESC = "imgdesc";
        public static final String COLUMN_NAME_SEQUENCE = "sequence";

        public static final String PATH_ORIGINAL = "/img_area/original/";
        public static final String PATH_BIG = "/img_area/big/";
        public static final String PATH_THUMB = "/img_area/thumb/";
    }
}
