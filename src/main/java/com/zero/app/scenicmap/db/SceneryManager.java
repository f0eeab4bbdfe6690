package com.zero.app.scenicmap.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zero.app.scenicmap.bean.Photo;
import com.zero.app.scenicmap.bean.Scenery;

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
	private String path;

	/**
	 * path is the local folder that photo file names are appended to; it is joined as-is, so it
	 * should have no trailing slash.
	 */
	protected SceneryManager(String path, SQLiteDatabase sqlitedb) {
		this.mSQLiteDatabase = sqlitedb;
		this.path = path;
	}

	/**
	 * 获取景点的数量
	 */
	private long getSceneriesCount() {
		// Counts every row in dy_maps, across all cities.
		String sql = "SELECT COUNT(*) FROM dy_maps";
		SQLiteStatement sqlite = this.mSQLiteDatabase.compileStatement(sql);
		long count = sqlite.simpleQueryForLong();
		return count;
	}

	/**
	 * Returns null when no row matches or the query throws. Otherwise returns the first matching
	 * row with its photos attached.
	 */
	public Scenery getSceneryById(int id, String lang) {
		Scenery scenery = null;
		Cursor cursor = null;
		try {
			cursor = this.mSQLiteDatabase.query(true, "dy_maps", null,
					"id = " + id, null, null, null, null, null);
			// Only the first row is read; the break leaves any further matches unused.
			while (cursor.moveToNext()) {
				scenery = this.read(cursor, lang);
				break;
			}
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
			cursor = this.mSQLiteDatabase.query(true, "dy_mapsgallery", null,
					"mapsid = " + id, null, null, null, null, null);
			while (cursor.moveToNext()) {
				Photo photo = new Photo();

				photo.setId(cursor.getInt(cursor.getColumnIndex("id")));
				photo.setImg_big(FILE + path + "/img_area/big/"
						+ cursor.getString(cursor.getColumnIndex("img")));
				photo.setImg(FILE + path + "/img_area/original/"
						+ cursor.getString(cursor.getColumnIndex("img")));
				photo.setThumb(FILE + path + "/img_area/thumb/"
						+ cursor.getString(cursor.getColumnIndex("img")));
				photo.setName(cursor.getString(cursor
						.getColumnIndex("imgdesc")));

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

		sPoint.offline = true;

		sPoint.setCategory(cursor.getInt(cursor
				.getColumnIndex("category")));

		sPoint.setId(cursor.getInt(cursor.getColumnIndex("id")));
		sPoint.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
		sPoint.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
		sPoint.setCityId(cursor.getString(cursor
				.getColumnIndex("citysid")));
		sPoint.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));

		if ("zh".equals(lang)) {
			sPoint.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			sPoint.setRtext(cursor.getString(cursor
					.getColumnIndex("rtext")));
		} else if ("en".equals(lang)) {
			sPoint.setName(cursor.getString(cursor
					.getColumnIndex("name_en")));
			sPoint.setRtext(cursor.getString(cursor
					.getColumnIndex("rtext_en")));
		} else if ("ja".equals(lang)) {
			sPoint.setName(cursor.getString(cursor
					.getColumnIndex("name_jp")));
			sPoint.setRtext(cursor.getString(cursor
					.getColumnIndex("rtext_jp")));
		} else if ("ko".equals(lang)) {
			sPoint.setName(cursor.getString(cursor
					.getColumnIndex("name_kor")));
			sPoint.setRtext(cursor.getString(cursor
					.getColumnIndex("rtext_kor")));
		}
		return sPoint;
	}

	/**
	 * leftLat is the upper latitude bound and rightLat the lower. Longitude runs from leftLng up
	 * to rightLng.
	 */
	private ArrayList<Scenery> getBoundSceneries(double leftLat,
			double leftLng, double rightLat, double rightLng, String lang) {

		Cursor cursor = null;
		ArrayList<Scenery> reList = new ArrayList<Scenery>();
		try {
			cursor = this.mSQLiteDatabase
					.query(true,
							"dy_maps",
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

	private ArrayList<Scenery> getAll(String cityId, String lang) {
		Cursor cursor = null;
		ArrayList<Scenery> reList = new ArrayList<Scenery>();
		try {
			cursor = this.mSQLiteDatabase.query(true, "dy_maps", null,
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

	/**
	 * pos is a zero-based page index. For example, count 20 and pos 2 give LIMIT 20 OFFSET 40,
	 * which is rows 41 to 60.
	 */
	private ArrayList<Scenery> getAll(String cityId, String lang, int pos,
			int count) {

		Cursor cursor = null;
		ArrayList<Scenery> reList = new ArrayList<Scenery>();
		try {
			String limit = String.format("%1$d OFFSET %2$d", count, pos * count);

			cursor = this.mSQLiteDatabase.query(true, "dy_maps", null,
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
