package com.zero.app.scenicmap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.TrackPoint;

import java.util.ArrayList;

/**
 * Stores tracks in track.db. Each trackpoint row belongs to the track whose _id equals its tid.
 */
public class TrackDBHelper {

	/**
	 * Raising this runs onUpgrade, which deletes all stored tracks.
	 */
	private static final int VERSION = 1;
	private static final String DB_NAME = "track.db";

	private DatabaseHelper mOpenHelper;

	public TrackDBHelper(Context context) {

		mOpenHelper = new DatabaseHelper(context);
	}

	/**
	 * 添加轨迹点
	 */
	public void addTrackPoints(int tid, ArrayList<TrackPoint> tpList) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		if (db == null || !db.isOpen()) return;
		db.beginTransaction();
		try {
			for (TrackPoint point : tpList) {
				ContentValues values = new ContentValues();
				values.put("uid", point.uid);
				values.put("content", point.content);
				values.put("img", TextUtils.isEmpty(point.image) ? "" : point.image);
				values.put("voice", TextUtils.isEmpty(point.voice) ? "" : point.voice);
				values.put("voice_duration", point.voiceDuration);
				values.put("lat", point.lat);
				values.put("lng", point.lng);
				values.put("tid", tid);
				values.put("recommend", point.recommend ? 1 :0 );
				values.put("timestamp", point.timestamp);
				db.insert("trackpoint", "", values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}


	/**
	 * The caller supplies _id, and the table does not generate it. Inserting an id that already
	 * exists adds no row.
	 */
	public void addTrack(int id, String uid, String title) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		if (db == null || !db.isOpen()) return;
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("uid", uid);
			values.put("_id", id);
			db.insert("track", "", values);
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
		Cursor cursor = db.query("track", null, "uid=?", new String[] { String.valueOf(uid) }, null, null, null);
		if (cursor.moveToFirst()) {
			Track track = new Track();
			track.uid = cursor.getString(cursor.getColumnIndex("uid"));
			track.title = cursor.getString(cursor.getColumnIndex("title"));
			track.id = cursor.getInt(cursor.getColumnIndex("_id"));
			// The cursor is closed before loading points, which runs a query of its own.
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
		Cursor cursor = db.query("track", null, "uid=?", new String[] { String.valueOf(uid) }, null, null, null);
		while (cursor.moveToNext()) {
			Track track = new Track();
			track.uid = cursor.getString(cursor.getColumnIndex("uid"));
			track.title = cursor.getString(cursor.getColumnIndex("title"));
			track.id = cursor.getInt(cursor.getColumnIndex("_id"));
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
			db.delete("track", "_id=" + id, null);
			db.delete("trackpoint", "tid=" + id, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns false only when the database is not open. Deleting an id that does not exist still
	 * returns true.
	 */
	public boolean deleteTrackPoint(String id) {
		int returnValue = -1;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		if (db == null || !db.isOpen()) return false;
		db.beginTransaction();
		try {
			returnValue = db.delete("trackpoint", "_id=?", new String[] { String.valueOf(id) });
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

		// No order is requested, so points come back in whatever order SQLite returns them.
		Cursor cursor = db.query("trackpoint", null, "tid=" + tid, null, null, null, null);

		while (cursor.moveToNext()) {
			TrackPoint point = new TrackPoint();
			point.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
			point.image = cursor.getString(cursor.getColumnIndex("img"));
			point.uid = cursor.getString(cursor.getColumnIndex("uid"));
			point.voice = cursor.getString(cursor.getColumnIndex("voice"));
			point.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
			point.lng = cursor.getDouble(cursor.getColumnIndex("lng"));
			// Only 1 reads as recommended, and any other stored value reads as false.
			point.recommend = cursor.getInt(cursor.getColumnIndex("recommend")) == 1 ? true : false;
			point.voiceDuration = cursor.getInt(cursor.getColumnIndex("voice_duration"));
			point.content = cursor.getString(cursor.getColumnIndex("content"));

			point.id = cursor.getInt(cursor.getColumnIndex("_id"));
			point.tid = cursor.getInt(cursor.getColumnIndex("tid"));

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

			// _id has no AUTOINCREMENT because addTrack always writes it explicitly.
			db.execSQL("CREATE TABLE track ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "title TEXT,"
					+ "uid TEXT"
					+ ");");
		}

		/**
		 * Any version change drops both tables and recreates them empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS trackpoint");
			db.execSQL("DROP TABLE IF EXISTS track");
			onCreate(db);
		}
	}
}
