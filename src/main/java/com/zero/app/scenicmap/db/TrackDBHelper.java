/*
 * Stores recorded tracks and their points in a local SQLite file, track.db, which the nested
 * SQLiteOpenHelper opens or creates on first use. Tracks sit in table track, keyed by a
 * caller-supplied _id and tagged with a uid; points sit in trackpoint, each tied by tid to a
 * track's _id. Writes run inside a transaction that commits only if every statement runs without
 * throwing. Reads build Track and TrackPoint beans from cursors, and getUnFinishedTrack also loads
 * the points of the track it finds. Each public data method returns early, with nothing, null,
 * false or an empty list, when the database is null or closed.
 */
package com.zero.app.scenicmap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.Track.TrackColumns;
import com.zero.app.scenicmap.bean.TrackPoint;
import com.zero.app.scenicmap.bean.TrackPoint.TrackPointColumns;

import java.util.ArrayList;

public class TrackDBHelper {

	/**
	 * Raising this number makes onUpgrade drop and recreate both tables, which discards all stored
	 * tracks and points.
	 */
	private static final int VERSION = 1;
	private static final String DB_NAME = "track.db";

	private DatabaseHelper mOpenHelper;

	public TrackDBHelper(Context context) {

		// Creating the helper does not open the database; the first getWritableDatabase or
		// getReadableDatabase call does that, and runs onCreate when the file is new.
		mOpenHelper = new DatabaseHelper(context);
	}

	/**
	 * 添加轨迹点
	 */
	public void addTrackPoints(int tid, ArrayList<TrackPoint> tpList) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		if (db == null || !db.isOpen()) return;
		// All points go in one transaction; an exception skips setTransactionSuccessful, so
		// endTransaction rolls back every row in the batch.
		db.beginTransaction();
		try {
			for (TrackPoint point : tpList) {
				ContentValues values = new ContentValues();
				values.put(TrackPointColumns.COLUMN_NAME_UID, point.uid);
				values.put(TrackPointColumns.COLUMN_NAME_CONTENT, point.content);
				// A null or empty image or voice is stored as "".
				values.put(TrackPointColumns.COLUMN_NAME_IMG, TextUtils.isEmpty(point.image) ? "" : point.image);
				values.put(TrackPointColumns.COLUMN_NAME_VOICE, TextUtils.isEmpty(point.voice) ? "" : point.voice);
				values.put(TrackPointColumns.COLUMN_NAME_VOICE_LENGTH, point.voiceDuration);
				values.put(TrackPointColumns.COLUMN_NAME_LAT, point.lat);
				values.put(TrackPointColumns.COLUMN_NAME_LNG, point.lng);
				// Every point is tied to the tid argument, whatever tid the point object itself
				// holds.
				values.put(TrackPointColumns.COLUMN_NAME_TID, tid);
				// The boolean is stored as 1 or 0; getTrackPointsByID reads back only 1 as true.
				values.put(TrackPointColumns.COLUMN_NAME_RECOMMEND, point.recommend ? 1 :0 );
				values.put(TrackPointColumns.COLUMN_NAME_TIME, point.timestamp);
				// insert reports a failed row by returning -1 instead of throwing, so such a row
				// is left out while the others still commit.
				db.insert(TrackPointColumns.TABLE_NAME, "", values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}


	public void addTrack(int id, String uid, String title) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		if (db == null || !db.isOpen()) return;
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(TrackColumns.COLUMN_NAME_TITLE, title);
			values.put(TrackColumns.COLUMN_NAME_UID, uid);
			// The track id comes from the caller; a duplicate id makes insert return -1, and no
			// row is added.
			values.put(TrackColumns._ID, id);
			db.insert(TrackColumns.TABLE_NAME, "", values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}


	/**
	 * 获取未结束的轨迹
	 */
	public Track getUnFinishedTrack(String uid) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		if (db == null || !db.isOpen()) return null ;
		// String.valueOf turns a null uid into the text "null", which is then bound as the match
		// value.
		Cursor cursor = db.query(TrackColumns.TABLE_NAME, null, "uid=?", new String[] { String.valueOf(uid) }, null, null, null);
		// Only the first matching row is used, with no ordering. The cursor is closed before the
		// points are loaded, so two cursors are never open at once.
		if (cursor.moveToFirst()) {
			Track track = new Track();
			track.uid = cursor.getString(cursor.getColumnIndex(TrackColumns.COLUMN_NAME_UID));
			track.title = cursor.getString(cursor.getColumnIndex(TrackColumns.COLUMN_NAME_TITLE));
			track.id = cursor.getInt(cursor.getColumnIndex(TrackColumns._ID));
			cursor.close();
			track.points = getTrackPointsByID(track.id);
			return track;
		} else {
			cursor.close();
			return null;
		}
	}


	/**
	 * 获取轨迹列表
	 */
	public ArrayList<Track> getTrackListByUid(String uid) {
		ArrayList<Track> trackList = new ArrayList<Track>();

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		if (db == null || !db.isOpen()) return trackList;
		// Tracks in this list carry no points; call getTrackPointsByID to load them.
		Cursor cursor = db.query(TrackColumns.TABLE_NAME, null, "uid=?", new String[] { String.valueOf(uid) }, null, null, null);
		while (cursor.moveToNext()) {
			Track track = new Track();
			track.uid = cursor.getString(cursor.getColumnIndex(TrackColumns.COLUMN_NAME_UID));
			track.title = cursor.getString(cursor.getColumnIndex(TrackColumns.COLUMN_NAME_TITLE));
			track.id = cursor.getInt(cursor.getColumnIndex(TrackColumns._ID));
			trackList.add(track);
		}
		cursor.close();
		return trackList;
	}


	/**
	 * 删除轨迹及其轨迹点
	 */
	public void deleteTrack(int id) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		if (db == null || !db.isOpen()) return;
		db.beginTransaction();
		try {
			// The track row and its points are deleted in one transaction, so either both
			// deletions commit or neither does.
			db.delete(TrackColumns.TABLE_NAME, "_id=" + id, null);
			db.delete(TrackPointColumns.TABLE_NAME, "tid=" + id, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public boolean deleteTrackPoint(String id) {
		int returnValue = -1;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		if (db == null || !db.isOpen()) return false;
		db.beginTransaction();
		try {
			// The id is bound as a text argument and compared with the integer _id column.
			returnValue = db.delete(TrackPointColumns.TABLE_NAME, "_id=?", new String[] { String.valueOf(id) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return returnValue != -1;
	}

	public ArrayList<TrackPoint> getTrackPointsByID(int tid) {

		ArrayList<TrackPoint> trackPointsList = new ArrayList<TrackPoint>();

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		if (db == null || !db.isOpen()) return trackPointsList;

		// Rows come back with no ORDER BY, so point order is whatever order SQLite returns them
		// in.
		Cursor cursor = db.query(TrackPointColumns.TABLE_NAME, null, "tid=" + tid, null, null, null, null);

		while (cursor.moveToNext()) {
			TrackPoint point = new TrackPoint();
			point.timestamp = cursor.getLong(cursor.getColumnIndex(TrackPointColumns.COLUMN_NAME_TIME));
			point.image = cursor.getString(cursor.getColumnIndex(TrackPointColumns.COLUMN_NAME_IMG));
			point.uid = cursor.getString(cursor.getColumnIndex(TrackPointColumns.COLUMN_NAME_UID));
			point.voice = cursor.getString(cursor.getColumnIndex(TrackPointColumns.COLUMN_NAME_VOICE));
			point.lat = cursor.getDouble(cursor.getColumnIndex(TrackPointColumns.COLUMN_NAME_LAT));
			point.lng = cursor.getDouble(cursor.getColumnIndex(TrackPointColumns.COLUMN_NAME_LNG));
			point.recommend = cursor.getInt(cursor.getColumnIndex(TrackPointColumns.COLUMN_NAME_RECOMMEND)) == 1 ? true : false;
			point.voiceDuration = cursor.getInt(cursor.getColumnIndex(TrackPointColumns.COLUMN_NAME_VOICE_LENGTH));
			point.content = cursor.getString(cursor.getColumnIndex(TrackPointColumns.COLUMN_NAME_CONTENT));

			point.id = cursor.getInt(cursor.getColumnIndex(TrackPointColumns._ID));
			point.tid = cursor.getInt(cursor.getColumnIndex(TrackPointColumns.COLUMN_NAME_TID));

			trackPointsList.add(point);
		}
		cursor.close();
		return trackPointsList;
	}

	static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// AUTOINCREMENT gives each point a new _id, and an id is never reused after its point
			// is deleted.
			db.execSQL("CREATE TABLE trackpoint ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "content TEXT,"
					+ "img TEXT,"
					+ "uid TEXT,"
					+ "voice TEXT,"
					+ "lat REAL,"
					+ "lng REAL,"
					+ "recommend INTEGER,"
					+ "tid INTEGER,"
					+ "voice_duration INTEGER,"
					+ "timestamp INTEGER"
					+ ");");

			// Track ids are set by addTrack, not generated here.
			db.execSQL("CREATE TABLE track ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "title TEXT,"
					+ "uid TEXT"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each upgrade discards all data: both tables are dropped and then recreated empty by
			// onCreate.
			db.execSQL("DROP TABLE IF EXISTS trackpoint");
			db.execSQL("DROP TABLE IF EXISTS track");
			onCreate(db);
		}
	}
}
