/*
 * Scenic facility built on SPoint that adds a sid and like and comment counts. The CATEGORY_
 * constants are plain ints from 2 to 10, and no 1 is defined here. The two nested classes hold
 * only string constants. FacilityTable reuses SPoint's columns and adds a table name and the sid
 * column. SpotsGalleryTable names the gallery table's columns and three image folder paths.
 */
package com.zero.app.scenicmap.bean;

/**
 * 景区设施信息
 */
public class Facility extends SPoint {

    //设施类型
    public static final int CATEGORY_STORE = 2;                 //小卖部
    public static final int CATEGORY_PARKING_LOT = 3;           //停车场
    public static final int CATEGORY_COMMENTATING_SITE = 4;     //讲解点
    public static final int CATEGORY_RESTROOM = 5;              //卫生间
    public static final int CATEGORY_ENTERTAINMENT_ZONE = 6;    //娱乐区
    public static final int CATEGORY_ENTRANCE = 7;              //入口
    public static final int CATEGORY_TICKET_OFFICE = 8;         //售票处
    public static final int CATEGORY_SERVICE_CENTER = 9;        //服务中心
    public static final int CATEGORY_CANTEEN = 10;               //餐厅

    /**
     * Its column constant is FacilityTable.COLUMN_NAME_SID, whose value is mapsid rather than sid.
     */
    private int sid;

    public int like;
    public int comment;

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    //Facility数据库表 对应的内容
    public static class FacilityTable extends SPoint.SPointColumns {
        public static final String TABLE_NAME = "dy_spots";
        public static final String COLUMN_NAME_SID = "mapsid";
    }

    //设施相册
    public static class SpotsGalleryTable {
        public static final String TABLE_NAME = "dy_spotsgallery";

        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_SPOTSID = "spotsid";
        public static final String COLUMN_NAME_IMG_NAME = "img";
        public static final String COLUMN_NAME_IMG_DESC = "imgdesc";
        public static final String COLUMN_NAME_SEQUENCE = "sequence";

        /**
         * Relative folder paths with leading and trailing slashes, so a file name can be appended
         * directly.
         */
        public static final String PATH_ORIGINAL = "/img_spot/original/";
        public static final String PATH_BIG = "/img_spot/big/";
        public static final String PATH_THUMB = "/img_spot/thumb/";
    }
}
