/*
 * Reads scenic spots and their gallery photos from an already open SQLite database passed in at
 * construction, and builds Scenery beans whose name and description come from the column set for
 * the requested language. Each query over spots sends its rows through read, then runs
 * getSceneryPhoto as a second query per spot, so a list of n spots costs n extra gallery queries.
 * Photo URIs are built from the file scheme prefix, the stored path, a per-size folder constant
 * and the stored image name. Exceptions are printed and caught, so callers receive null or an
 * empty or partly filled list instead of an exception.
 */
package com.zero.app.scenicmap.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zero.app.scenicmap.bean.Photo;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.Scenery.MapsGalleryTable;
import com.zero.app.scenicmap.bean.Scenery.ScenicSpotTable;

import java.util.ArrayList;

/**
 * 数据管理类
 */
public class SceneryManager {
	/**
	 * 本地文件路径前缀
	 */
	static final String FILE = "file://";

	/**
	 * 数据库
	 */
	private SQLiteDatabase mSQLiteDatabase;
	/**
	 * Directory placed between the file scheme prefix and the gallery folder constants in every
	 * photo URI.
	 */
	private String path;

	/**
	 * The caller owns the database; this class never opens or closes it.
	 */
	protected SceneryManager(String path, SQLiteDatabase sqlitedb) {
		this.mSQLiteDatabase = sqlitedb;
		this.path = path;
	}

	/**
	 * 获取景点的数量
	 */
	private long getSceneriesCount() {
		// simpleQueryForLong returns the first column of the first row, which for COUNT(*) is the
		// number of rows in dy_maps.
		String sql = "SELECT COUNT(*) FROM dy_maps";
		SQLiteStatement sqlite = this.mSQLiteDatabase.compileStatement(sql);
		long count = sqlite.simpleQueryForLong();
		return count;
	}

	/**
	 * Returns the spot with this id with its photos attached, or null when no row matches or the
	 * query throws.
	 */
	public Scenery getSceneryById(int id, String lang) {
		Scenery scenery = null;
		Cursor cursor = null;
		try {
			cursor = this.mSQLiteDatabase.query(true, ScenicSpotTable.TABLE_NAME, null,
					"id = " + id, null, null, null, null, null);
			// Only the first matching row is read; the break leaves the loop after it.
			while (cursor.moveToNext()) {
				scenery = this.read(cursor, lang);
				break;
			}
			// Photos are added only when a row was found, so a missing id returns null and runs no
			// gallery query.
			if (scenery != null)
				scenery.getImgs().addAll(this.getSceneryPhoto(id));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return scenery;
	}

	/**
	 * 获取景点的图片
	 */
	public ArrayList<Photo> getSceneryPhoto(int id) {
		ArrayList<Photo> photos = new ArrayList<Photo>();
		Cursor cursor = null;
		try {
			cursor = this.mSQLiteDatabase.query(true, MapsGalleryTable.TABLE_NAME, null,
					"mapsid = " + id, null, null, null, null, null);
			while (cursor.moveToNext()) {
				Photo photo = new Photo();

				photo.setId(cursor.getInt(cursor.getColumnIndex(MapsGalleryTable.COLUMN_NAME_ID)));
				photo.setImg_big(FILE + path + MapsGalleryTable.PATH_BIG
						+ cursor.getString(cursor.getColumnIndex(MapsGalleryTable.COLUMN_NAME_IMG_NAME)));
				photo.setImg(FILE + path + MapsGalleryTable.PATH_ORIGINAL
						+ cursor.getString(cursor.getColumnIndex(MapsGalleryTable.COLUMN_NAME_IMG_NAME)));
				photo.setThumb(FILE + path + MapsGalleryTable.PATH_THUMB
						+ cursor.getString(cursor.getColumnIndex(MapsGalleryTable.COLUMN_NAME_IMG_NAME)));
				// The photo's display name comes from the gallery description column.
				photo.setName(cursor.getString(cursor
						.getColumnIndex(MapsGalleryTable.COLUMN_NAME_IMG_DESC)));

				photos.add(photo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return photos;
	}

	/**
	 * 读取当前行的景点，名称和介绍按语言选取对应的列
	 */
	private Scenery read(Cursor cursor, String lang) {
		Scenery sPoint = new Scenery();

		// Every spot built here has the offline flag set.
		sPoint.offline = true;

		sPoint.setCategory(cursor.getInt(cursor
				.getColumnIndex(ScenicSpotTable.COLUMN_NAME_CATEGORY)));

		sPoint.setId(cursor.getInt(cursor.getColumnIndex(ScenicSpotTable.COLUMN_NAME_ID)));
		sPoint.setLat(cursor.getDouble(cursor.getColumnIndex(ScenicSpotTable.COLUMN_NAME_LAT)));
		sPoint.setLng(cursor.getDouble(cursor.getColumnIndex(ScenicSpotTable.COLUMN_NAME_LNG)));
		// The city id is read by its literal column name and kept as a string.
		sPoint.setCityId(cursor.getString(cursor
				.getColumnIndex("citysid")));
		sPoint.setRadius(cursor.getInt(cursor.getColumnIndex(ScenicSpotTable.COLUMN_NAME_RADIUS)));

		// For a language code other than these four, name and description are left unset.
		if ("zh".equals(lang)) {
			sPoint.setName(cursor.getString(cursor
					.getColumnIndex(ScenicSpotTable.COLUMN_NAME_NAME)));
			sPoint.setRtext(cursor.getString(cursor
					.getColumnIndex(ScenicSpotTable.COLUMN_NAME_RTEXT)));
		} else if ("en".equals(lang)) {
			sPoint.setName(cursor.getString(cursor
					.getColumnIndex(ScenicSpotTable.COLUMN_NAME_NAME_EN)));
			sPoint.setRtext(cursor.getString(cursor
					.getColumnIndex(ScenicSpotTable.COLUMN_NAME_RTEXT_EN)));
		} else if ("ja".equals(lang)) {
			sPoint.setName(cursor.getString(cursor
					.getColumnIndex(ScenicSpotTable.COLUMN_NAME_NAME_JP)));
			sPoint.setRtext(cursor.getString(cursor
					.getColumnIndex(ScenicSpotTable.COLUMN_NAME_RTEXT_JP)));
		} else if ("ko".equals(lang)) {
			sPoint.setName(cursor.getString(cursor
					.getColumnIndex(ScenicSpotTable.COLUMN_NAME_NAME_KOR)));
			sPoint.setRtext(cursor.getString(cursor
					.getColumnIndex(ScenicSpotTable.COLUMN_NAME_RTEXT_KOR)));
		}
		return sPoint;
	}

	/**
	 * Keeps spots with leftLng ≤ lng ≤ rightLng and rightLat ≤ lat ≤ leftLat, so leftLat must be
	 * the larger latitude; for example, leftLat 40.1 and rightLat 39.8 select 39.8 ≤ lat ≤ 40.1.
	 */
	private ArrayList<Scenery> getBoundSceneries(double leftLat,
			double leftLng, double rightLat, double rightLng, String lang) {

		Cursor cursor = null;
		ArrayList<Scenery> reList = new ArrayList<Scenery>();
		try {
			cursor = this.mSQLiteDatabase
					.query(true,
							ScenicSpotTable.TABLE_NAME,
							null,
							"lng >= " + leftLng + " AND "
									+ "lng <= " + rightLng + " AND "
									+ "lat <= " + leftLat + " AND "
									+ "lat >= " + rightLat, null, null, null, null, null);

			while (cursor.moveToNext()) {
				Scenery scenery = this.read(cursor, lang);
				if (scenery != null)
					scenery.getImgs().addAll(
							this.getSceneryPhoto(scenery.getId()));
				reList.add(scenery);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return reList;
	}

	/**
	 * Returns every spot whose citysid matches cityId, which is inserted into the clause exactly
	 * as given, each with its photos.
	 */
	private ArrayList<Scenery> getAll(String cityId, String lang) {
		Cursor cursor = null;
		ArrayList<Scenery> reList = new ArrayList<Scenery>();
		try {
			cursor = this.mSQLiteDatabase.query(true, ScenicSpotTable.TABLE_NAME, null,
					"citysid=" + cityId, null, null, null, null,
					null);

			while (cursor.moveToNext()) {
				Scenery scenery = this.read(cursor, lang);
				if (scenery != null)
					scenery.getImgs().addAll(
							this.getSceneryPhoto(scenery.getId()));
				reList.add(scenery);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return reList;
	}

	private ArrayList<Scenery> getAll(String cityId, String lang, int pos,
			int count) {

		Cursor cursor = null;
		ArrayList<Scenery> reList = new ArrayList<Scenery>();
		try {
			// pos is a zero-based page index; for example, count 20 and pos 2 give "20 OFFSET 40",
			// which returns rows 41 to 60.
			String limit = String.format("%1$d OFFSET %2$d", count, pos * count);

			cursor = this.mSQLiteDatabase.query(true, ScenicSpotTable.TABLE_NAME, null,
					"citysid=" + cityId, null, null, null, null,
					limit);

			while (cursor.moveToNext()) {
				Scenery scenery = this.read(cursor, lang);
				if (scenery != null)
					scenery.getImgs().addAll(
							this.getSceneryPhoto(scenery.getId()));
				reList.add(scenery);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return reList;
	}
}
