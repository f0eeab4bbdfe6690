/*
 * A serializable point shown on the map, either a scenery or a facility. It holds texts, contact
 * data, a category, a trigger radius and a WGS84 position, together with its photos. The public
 * offline flag tells points read from a downloaded package apart from the others. The nested
 * SPointColumns names the table columns that such rows are read from, and getters exist only for
 * the fields that other code reads back.
 */
package com.zero.app.scenicmap.bean;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 地图上的点(景区、设施)
 */
public class SPoint implements Serializable {

    /** 数据来自离线包 **/
    public boolean offline;

    private int id;
    private String name;
    /** 讲解词 **/
    private String rtext;
    private String content;
    private String address;
    private String contacts;
    private String tel;
    private String cityId;
    private int category;
    private int level;
    /** 触发讲解的半径(米) **/
    private int radius;
    private int direction;
    private int elevation;
    /** WGS84 **/
    private double lat;
    /**
     * Longitude in degrees, paired with lat. To place the point on the map,
     * LatLonUtil.fromWgs84ToBaidu takes these two values with latitude first and returns a BD09
     * GeoPoint.
     */
    private double lng;

    /**
     * Created empty and never reassigned; getImgs returns this same list, so photos are added
     * through the getter.
     */
    private ArrayList<Photo> imgs = new ArrayList<Photo>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRtext() {
        return rtext;
    }

    public void setRtext(String rtext) {
        this.rtext = rtext;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public ArrayList<Photo> getImgs() {
        return imgs;
    }

    /**
     * Columns that the offline tables of sceneries (dy_maps) and facilities (dy_spots) share.
     * Names and texts have one column per language: zh without suffix, then _en, _jp and _kor.
     */
    public static class SPointColumns implements BaseColumns {
        /**
         * The plain "id" column is separate from BaseColumns._ID ("_id"), which this class also
         * inherits together with _COUNT, so queries must use this constant to get the point's id.
         */
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_RTEXT = "rtext";
        public static final String COLUMN_NAME_NAME_EN = "name_en";
        public static final String COLUMN_NAME_RTEXT_EN = "rtext_en";
        public static final String COLUMN_NAME_NAME_JP = "name_jp";
        public static final String COLUMN_NAME_RTEXT_JP = "rtext_jp";
        public static final String COLUMN_NAME_NAME_KOR = "name_kor";
        public static final String COLUMN_NAME_RTEXT_KOR = "rtext_kor";
        /**
         * From here on the columns hold one value per row whatever the language.
         */
        public static final String COLUMN_NAME_CATEGORY = "category";
        public static final String COLUMN_NAME_LAT = "lat";
        public static final String COLUMN_NAME_LNG = "lng";
        public static final String COLUMN_NAME_RADIUS = "radius";
    }
}
