/*
 * Reads facility rows and their gallery photos from one scenery's read-only SQLite database, which
 * OfflineDataHelper opens and passes in along with the scenery folder path. Lookups by id, by sid
 * or by a lat/lng box turn each cursor row into a Facility through read, which picks the name and
 * description columns by language, and then attach the facility's photos from the gallery table.
 * Photo locations are built as file URIs under the scenery folder. Query errors are printed and
 * swallowed, so callers get null or the partial list built so far rather than an exception.
 */
package com.zero.app.scenicmap.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.bean.Facility.FacilityTable;
import com.zero.app.scenicmap.bean.Facility.SpotsGalleryTable;
import com.zero.app.scenicmap.bean.Photo;

import java.util.ArrayList;

public class FacilityManager {
    private String path;
    /**
     * Prefix that turns an absolute file path into a file URI string.
     */
    static final String FILE = "file://";

    private SQLiteDatabase mSQLiteDatabase;

    /**
     * Only code in this package can build one; the connection is owned by the caller and is never
     * closed here.
     */
    protected FacilityManager(String path, SQLiteDatabase database) {
        this.mSQLiteDatabase = database;
        this.path = path;
    }

    /**
     * Counts every facility row; unlike the other queries, it does not catch exceptions.
     */
    public long getFacilityCount() {
        String sql = "SELECT COUNT(*) FROM " + FacilityTable.TABLE_NAME;

        SQLiteStatement stat = this.mSQLiteDatabase.compileStatement(sql);
        long ret = stat.simpleQueryForLong();
        return ret;
    }

    /**
     * Returns the facility with this id in the requested language, with its photos attached, or
     * null when no row matches or the query throws.
     */
    public Facility getFacilityById(int id, String lang) {
        Cursor cur = null;
        Facility sPoint = null;
        try {
            cur = this.mSQLiteDatabase.query(true, FacilityTable.TABLE_NAME, null,
                    FacilityTable.COLUMN_NAME_ID + " = " + id, null, null, null, null, null);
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
            cur = this.mSQLiteDatabase.query(true, SpotsGalleryTable.TABLE_NAME, null,
                    SpotsGalleryTable.COLUMN_NAME_SPOTSID + " = " + sid, null, null, null, null, null);
            while (cur.moveToNext()) {
                Photo photo = new Photo();
                photo.setId(cur.getInt(cur.getColumnIndex(SpotsGalleryTable.COLUMN_NAME_ID)));
                photo.setImg_big(FILE + this.path +SpotsGalleryTable.PATH_BIG+ cur.getString(cur.getColumnIndex(SpotsGalleryTable.COLUMN_NAME_IMG_NAME)));
                photo.setImg(FILE + this.path +SpotsGalleryTable.PATH_ORIGINAL+ cur.getString(cur.getColumnIndex(SpotsGalleryTable.COLUMN_NAME_IMG_NAME)));
                photo.setThumb(FILE + this.path +SpotsGalleryTable.PATH_THUMB+ cur.getString(cur.getColumnIndex(SpotsGalleryTable.COLUMN_NAME_IMG_NAME)));
                photo.setName(cur.getString(cur.getColumnIndex(SpotsGalleryTable.COLUMN_NAME_IMG_DESC)));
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
     * Name and rtext are first filled from the base columns, so any lang other than en, ja or ko,
     * null included, keeps them; "zh" reads the same base columns again.
     */
    private Facility read(Cursor cursor, String lang) {
        Facility sPoint = new Facility();
        sPoint.setCategory(cursor.getInt(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_CATEGORY)));
        sPoint.setId(cursor.getInt(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_ID)));
        sPoint.setSid(cursor.getInt(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_SID)));
        sPoint.setLat(cursor.getDouble(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_LAT)));
        sPoint.setLng(cursor.getDouble(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_LNG)));
        sPoint.setName(cursor.getString(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_NAME)));
        sPoint.setRadius(cursor.getInt(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_RADIUS)));
        sPoint.setRtext(cursor.getString(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_RTEXT)));
        if ("zh".equals(lang)) {
            sPoint.setName(cursor.getString(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_NAME)));
            sPoint.setRtext(cursor.getString(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_RTEXT)));
        } else if ("en".equals(lang)) {
            sPoint.setName(cursor.getString(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_NAME_EN)));
            sPoint.setRtext(cursor.getString(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_RTEXT_EN)));
        } else if ("ja".equals(lang)) {
            sPoint.setName(cursor.getString(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_NAME_JP)));
            sPoint.setRtext(cursor.getString(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_RTEXT_JP)));
        } else if ("ko".equals(lang)) {
            sPoint.setName(cursor.getString(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_NAME_KOR)));
            sPoint.setRtext(cursor.getString(cursor.getColumnIndex(FacilityTable.COLUMN_NAME_RTEXT_KOR)));
        }
        return sPoint;
    }

    /**
     * Box bounds are inclusive, with lat0 as the upper latitude, lat1 as the lower, lon0 as the
     * west edge and lon1 as the east. With lat0 31.3 and lat1 31.2, a facility at 31.25 is kept;
     * if the two latitudes are swapped, nothing matches unless they are equal.
     */
    public ArrayList<Facility> getBoundFacilities(double lat0, double lon0,
                                                  double lat1, double lon1, String lang) {
        ArrayList<Facility> sPoints = new ArrayList<Facility>();
        Cursor cur = null;
        try {
            cur = this.mSQLiteDatabase.query(true, FacilityTable.TABLE_NAME, null, FacilityTable.COLUMN_NAME_LNG
                            + " >= " + lon0 + " AND " + FacilityTable.COLUMN_NAME_LNG + " <= " + lon1 + " AND "
                            + FacilityTable.COLUMN_NAME_LAT + " <= " + lat0 + " AND " + FacilityTable.COLUMN_NAME_LAT + " >= " + lat1,
                    null, null, null, null, null);

            while (cur.moveToNext()) {
                Facility sPoint = read(cur, lang);
                if (sPoint != null) {
                    // Runs one more gallery query for each facility in the box.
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
     * Lists all facilities with this sid, each with its photos; one gallery query runs for every
     * facility found.
     */
    public ArrayList<Facility> getFacilitiesBySid(int sid, String lang) {
        ArrayList<Facility> facilities = new ArrayList<Facility>();
        Cursor cur = null;
        try {
            cur = this.mSQLiteDatabase.query(true, FacilityTable.TABLE_NAME, null, FacilityTable.COLUMN_NAME_SID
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
