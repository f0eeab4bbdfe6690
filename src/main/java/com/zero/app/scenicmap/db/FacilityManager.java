package com.zero.app.scenicmap.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.bean.Photo;

import java.util.ArrayList;

/**
 * Read-only queries on the dy_spots and dy_spotsgallery tables of one scenery database. The path
 * is that scenery's directory and is used to build image URLs.
 */
public class FacilityManager {
    private String path;
    static final String FILE = "file://";

    private SQLiteDatabase mSQLiteDatabase;

    protected FacilityManager(String path, SQLiteDatabase database) {
        this.mSQLiteDatabase = database;
        this.path = path;
    }

    public long getFacilityCount() {
        String sql = "SELECT COUNT(*) FROM " + "dy_spots";

        SQLiteStatement stat = this.mSQLiteDatabase.compileStatement(sql);
        long ret = stat.simpleQueryForLong();
        return ret;
    }

    /**
     * Returns null when no row matches or any query throws. Exceptions are only printed.
     */
    public Facility getFacilityById(int id, String lang) {
        Cursor cur = null;
        Facility sPoint = null;
        try {
            cur = this.mSQLiteDatabase.query(true, "dy_spots", null,
                    "id" + " = " + id, null, null, null, null, null);
            if (cur.moveToNext()) {
                sPoint = read(cur, lang);
            }

            if (sPoint != null) {
                sPoint.getImgs().addAll(getFacilityPhoto(id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return sPoint;
    }

    public ArrayList<Photo> getFacilityPhoto(int sid) {
        Cursor cur = null;
        ArrayList<Photo> photos = new ArrayList<Photo>();
        try {
            cur = this.mSQLiteDatabase.query(true, "dy_spotsgallery", null,
                    "spotsid" + " = " + sid, null, null, null, null, null);
            while (cur.moveToNext()) {
                Photo photo = new Photo();
                photo.setId(cur.getInt(cur.getColumnIndex("id")));
                photo.setImg_big(FILE + this.path +"/img_spot/big/"+ cur.getString(cur.getColumnIndex("img")));
                photo.setImg(FILE + this.path +"/img_spot/original/"+ cur.getString(cur.getColumnIndex("img")));
                photo.setThumb(FILE + this.path +"/img_spot/thumb/"+ cur.getString(cur.getColumnIndex("img")));
                photo.setName(cur.getString(cur.getColumnIndex("imgdesc")));
                photos.add(photo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return photos;
    }

    /**
     * The zh columns are the default. Any other or null lang keeps them; only en, ja and ko switch
     * to their own columns.
     */
    private Facility read(Cursor cursor, String lang) {
        Facility sPoint = new Facility();
        sPoint.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
        sPoint.setId(cursor.getInt(cursor.getColumnIndex("id")));
        sPoint.setSid(cursor.getInt(cursor.getColumnIndex("mapsid")));
        sPoint.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
        sPoint.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
        sPoint.setName(cursor.getString(cursor.getColumnIndex("name")));
        sPoint.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));
        sPoint.setRtext(cursor.getString(cursor.getColumnIndex("rtext")));
        if ("zh".equals(lang)) {
            sPoint.setName(cursor.getString(cursor.getColumnIndex("name")));
            sPoint.setRtext(cursor.getString(cursor.getColumnIndex("rtext")));
        } else if ("en".equals(lang)) {
            sPoint.setName(cursor.getString(cursor.getColumnIndex("name_en")));
            sPoint.setRtext(cursor.getString(cursor.getColumnIndex("rtext_en")));
        } else if ("ja".equals(lang)) {
            sPoint.setName(cursor.getString(cursor.getColumnIndex("name_jp")));
            sPoint.setRtext(cursor.getString(cursor.getColumnIndex("rtext_jp")));
        } else if ("ko".equals(lang)) {
            sPoint.setName(cursor.getString(cursor.getColumnIndex("name_kor")));
            sPoint.setRtext(cursor.getString(cursor.getColumnIndex("rtext_kor")));
        }
        return sPoint;
    }

    /**
     * lat0 is the upper latitude and lat1 the lower; lon0 is the western and lon1 the eastern
     * longitude, all inclusive. A box with lat0 < lat1 or lon0 > lon1, as across the 180°
     * meridian, matches nothing.
     */
    public ArrayList<Facility> getBoundFacilities(double lat0, double lon0,
                                                  double lat1, double lon1, String lang) {
        ArrayList<Facility> sPoints = new ArrayList<Facility>();
        Cursor cur = null;
        try {
            cur = this.mSQLiteDatabase.query(true, "dy_spots", null, "lng"
                            + " >= " + lon0 + " AND " + "lng" + " <= " + lon1 + " AND "
                            + "lat" + " <= " + lat0 + " AND " + "lat" + " >= " + lat1,
                    null, null, null, null, null);

            while (cur.moveToNext()) {
                Facility sPoint = read(cur, lang);
                if (sPoint != null) {
                    // Each facility costs one extra query to attach its photos.
                    sPoint.getImgs().addAll(getFacilityPhoto(sPoint.getId()));
                }
                sPoints.add(sPoint);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return sPoints;
    }

    /**
     * Selects by the mapsid column, which read() stores as the facility's sid.
     */
    public ArrayList<Facility> getFacilitiesBySid(int sid, String lang) {
        ArrayList<Facility> facilities = new ArrayList<Facility>();
        Cursor cur = null;
        try {
            cur = this.mSQLiteDatabase.query(true, "dy_spots", null, "mapsid"
                            + " = " + sid, null, null, null, null, null);
            while (cur.moveToNext()) {
                Facility sPoint = read(cur, lang);
                if (sPoint != null) {
                    sPoint.getImgs().addAll(getFacilityPhoto(sPoint.getId()));
                }
                facilities.add(sPoint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return facilities;
    }
}
