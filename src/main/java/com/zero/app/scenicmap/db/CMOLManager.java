/*
 * Keeps two kinds of offline data on external storage: one read-write history database of scenery
 * downloads, and per-scenery read-only databases stored in sid-named folders under the offline
 * folder. The constructor copies the bundled history database out of the app's assets if it is
 * absent, then opens it on a background thread; after that the history methods insert, replace,
 * delete, count and read rows of the history table as OfflineInfo objects. Per-scenery databases
 * are found by sid at offline folder + sid + /db_<sid>.db and opened lazily through
 * getOfflineDataHelper, which caches one OfflineDataHelper per sid in databasePool. destroy closes
 * the history database and every pooled helper, so it belongs at the end of the manager's use.
 */
package com.zero.app.scenicmap.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.bean.OfflineInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMOLManager {
    private static final String LOG_TAG = "CMOLManager";
    private static final String TABLE_NAME = "histroy";
    /**
     * Captures the digits between the last underscore and ".db"; for "db_42.db" group 1 is "42",
     * which getOfflineSceneryList uses as the sid key.
     */
    private static final String REGEX_DB_NAME = ".*_(\\d+)\\.db";

    /**
     * Stays null until the constructor's thread opens the history file, so every history method
     * checks it for null and open state before touching it.
     */
    private SQLiteDatabase mDownloadDb;

    private Context mContext;
    private Handler mHandler;
    private Pattern pattern;
    /**
     * Holds one open OfflineDataHelper per scenery sid, filled on demand by getOfflineDataHelper
     * and emptied by destroy.
     */
    private SparseArray<OfflineDataHelper> databasePool;

    /**
     * Clearing the pool after closing means a later getOfflineDataHelper call opens a fresh helper
     * instead of returning a closed one.
     */
    public void destroy() {
        if (this.mDownloadDb != null) {
            this.mDownloadDb.close();
        }
        int size = this.databasePool.size();

        for (int i = 0; i < size; i++) {
            this.databasePool.valueAt(i).close();
        }
        this.databasePool.clear();
    }

    /**
     * Keeps any name that contains ".db" anywhere; the regex in getOfflineSceneryList then pulls
     * the sid out of the name.
     */
    private FilenameFilter dbNameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.contains(".db");
        }
    };

    /**
     * Writes one history row with SQLite's INSERT OR REPLACE, so a row that clashes with an
     * existing one on a unique constraint replaces it instead of failing. Returns false when the
     * database is not open yet or the write fails.
     */
    public boolean addOrUpdateHistroy(int sid, String name, long download,
                                      long filesize, String url, long download_at, int progress, int status, String city) {
        // Starts at replace's failure value, so a database that is not open also yields false.
        long ret = -1;

        if (this.mDownloadDb != null && this.mDownloadDb.isOpen()) {
            this.mDownloadDb.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(OfflineInfo.COLUMN_NAME_RATIO, progress);
                values.put(OfflineInfo.COLUMN_NAME_SERVERSIZE, filesize);
                values.put(OfflineInfo.COLUMN_NAME_SIZE, download);
                values.put(OfflineInfo.COLUMN_NAME_URL, url);
                values.put(OfflineInfo.COLUMN_NAME_CITY, city);
                values.put(OfflineInfo.COLUMN_NAME_TIMESTAMP, download_at);
                values.put(OfflineInfo.COLUMN_NAME_SID, sid);
                values.put(OfflineInfo.COLUMN_NAME_STATUS, status);
                values.put(OfflineInfo.COLUMN_NAME_SNAME, name);
                ret = this.mDownloadDb.replace(TABLE_NAME, "", values);

                this.mDownloadDb.setTransactionSuccessful();
            } finally {
                this.mDownloadDb.endTransaction();
            }
        }
        return ret != -1;
    }

    /**
     * Maps bean fields onto the overload: size goes to download, serversize to filesize, timestamp
     * to download_at, ratio to progress.
     */
    public boolean addOrUpdateHistroy(OfflineInfo offlineInfo) {
        return addOrUpdateHistroy(offlineInfo.sid, offlineInfo.sceneryName, offlineInfo.size, offlineInfo.serversize, offlineInfo.url, offlineInfo.timestamp, offlineInfo.ratio, offlineInfo.status, offlineInfo.city);

    }

    /**
     * Deletes depth first: each child is removed recursively before the directory, and the
     * directory goes only if its listing is empty afterwards. File.delete results are not checked,
     * so an entry that cannot be removed stays, and so does every directory above it.
     */
    public static void delete(File file)
            throws IOException {

        if (file.isDirectory()) {

            //directory is empty, then delete it
            if (file.list().length == 0) {

                file.delete();

            } else {

                //list all the directory contents
                String files[] = file.list();

                for (String temp : files) {
                    //construct the file structure
                    File fileDelete = new File(file, temp);

                    //recursive delete
                    delete(fileDelete);
                }
                //check the directory again, if empty then delete it
                if (file.list().length == 0) {
                    // The listing is taken again because any child that survived the loop must
                    // keep this directory in place.
                    file.delete();
                }
            }

        } else {
            //if file, then delete it
            file.delete();
        }
    }

    /**
     * Deletes every row whose sid column equals sid and returns true only if at least one row
     * went; a database that is not open also gives false.
     */
    public boolean removeHistroy(int sid) {
        long ret = 0;
        if (this.mDownloadDb != null && this.mDownloadDb.isOpen()) {
            this.mDownloadDb.beginTransaction();
            try {
                ret = this.mDownloadDb.delete(TABLE_NAME, "sid=" + sid, null);
                this.mDownloadDb.setTransactionSuccessful();
            } finally {
                this.mDownloadDb.endTransaction();
            }
        }
        return ret != 0;
    }

    /**
     * Returns the first matching row as an OfflineInfo, or null when no row matches or the
     * database is not open. The cursor is closed on both the found and not-found paths.
     */
    public OfflineInfo getHistroy(int sid) {
        if (this.mDownloadDb != null && this.mDownloadDb.isOpen()) {
            Cursor cur = this.mDownloadDb.query(TABLE_NAME, null, "sid=" + sid, null, null, null, null);
            if (cur.moveToNext()) {

                OfflineInfo offlineInfo = new OfflineInfo();

                offlineInfo.timestamp = cur.getLong(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_TIMESTAMP));
                offlineInfo.serversize = cur.getLong(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_SERVERSIZE));
                offlineInfo.size = cur.getLong(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_SIZE));
                offlineInfo.sceneryName = cur.getString(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_SNAME));
                offlineInfo.sid = cur.getInt(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_SID));
                offlineInfo.city = cur.getString(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_CITY));
                offlineInfo.ratio = cur.getInt(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_RATIO));
                offlineInfo.status = cur.getInt(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_STATUS));
                offlineInfo.url = cur.getString(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_URL));
                cur.close();
                return offlineInfo;
            }
            cur.close();
        }
        return null;
    }

    /**
     * An empty list, never null, comes back both when the table has no rows and when the database
     * is not open yet.
     */
    public ArrayList<OfflineInfo> getAllHistroy() {
        ArrayList<OfflineInfo> offlineInfos = new ArrayList<>();
        if (this.mDownloadDb != null && this.mDownloadDb.isOpen()) {
            Cursor cur = this.mDownloadDb.query(TABLE_NAME, null, null, null, null, null, null);
            while (cur.moveToNext()) {
                OfflineInfo offlineInfo = new OfflineInfo();

                offlineInfo.timestamp = cur.getLong(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_TIMESTAMP));
                offlineInfo.serversize = cur.getLong(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_SERVERSIZE));
                offlineInfo.size = cur.getLong(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_SIZE));
                offlineInfo.sceneryName = cur.getString(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_SNAME));
                offlineInfo.sid = cur.getInt(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_SID));
                offlineInfo.city = cur.getString(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_CITY));
                offlineInfo.ratio = cur.getInt(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_RATIO));
                offlineInfo.status = cur.getInt(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_STATUS));
                offlineInfo.url = cur.getString(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_URL));
                offlineInfos.add(offlineInfo);
            }
            cur.close();
        }
        return offlineInfos;
    }


    /**
     * The city is bound as a parameter rather than concatenated into the SQL.
     */
    public long getOfflineInfoCountByCity(String city) {
        String sql = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE city" + " = ?";

        // -1 is returned only when the database is not open, which keeps that case apart from a
        // real count of 0.
        long ret = -1;

        if (this.mDownloadDb != null && this.mDownloadDb.isOpen()) {
            SQLiteStatement stat = this.mDownloadDb.compileStatement(sql);
            if (city != null) {
                stat.bindString(1, city);
            } else {
                stat.bindNull(1);
            }
            ret = stat.simpleQueryForLong();
        }
        return ret;
    }


    /**
     * Rows with status below 4 count as unfinished: a row with status 3 is returned, one with 4 or
     * more is not.
     */
    public ArrayList<OfflineInfo> getUnFinishedHistroy() {
        ArrayList<OfflineInfo> offlineInfos = new ArrayList<>();
        if (this.mDownloadDb != null && this.mDownloadDb.isOpen()) {
            Cursor cur = this.mDownloadDb.query(TABLE_NAME, null, "status<4", null, null, null, null);
            while (cur.moveToNext()) {
                OfflineInfo offlineInfo = new OfflineInfo();

                offlineInfo.timestamp = cur.getLong(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_TIMESTAMP));
                offlineInfo.serversize = cur.getLong(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_SERVERSIZE));
                offlineInfo.size = cur.getLong(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_SIZE));
                offlineInfo.sceneryName = cur.getString(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_SNAME));
                offlineInfo.sid = cur.getInt(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_SID));
                offlineInfo.ratio = cur.getInt(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_RATIO));
                offlineInfo.city = cur.getString(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_CITY));
                offlineInfo.status = cur.getInt(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_STATUS));
                offlineInfo.url = cur.getString(cur.getColumnIndex(OfflineInfo.COLUMN_NAME_URL));

                offlineInfos.add(offlineInfo);
            }
            cur.close();
        }
        return offlineInfos;
    }

    /**
     * The history database opens on a background thread. Until that finishes, and for good if
     * external storage is not mounted or the bundled copy failed, mDownloadDb is null and the
     * history methods return false, null, an empty list or -1.
     */
    public CMOLManager(final Context context) {
        this.mContext = context;
        // Compiled once here and reused by every getOfflineSceneryList scan.
        this.pattern = Pattern.compile(REGEX_DB_NAME);
        this.mHandler = new Handler(Looper.getMainLooper());
        this.databasePool = new SparseArray();
        File root;

        // Without mounted storage no folder is made and no thread starts, so mDownloadDb stays
        // null.
        if (isExternalStorageWritable()) {
            root = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + Constants.OFFLINE_PATH);
            if (!root.exists()) {
                // mkdirs also creates any missing parent folders of the offline path.
                root.mkdirs();
            }
            // The copy and the open run off the caller's thread, so the constructor returns before
            // mDownloadDb is set.
            new Thread() {
                public void run() {
                    File dbfile = new File(root.getAbsolutePath() + File.separator + "7f628cf");
                    if (!dbfile.exists()) {
                        copyFile(context, "7f628cf", root.getAbsolutePath());
                    }
                    // Checked again because copyFile deletes its output on failure; an absent file
                    // here means the copy did not succeed and the database stays unopened.
                    if (dbfile.exists()) {
                        mDownloadDb = SQLiteDatabase.openDatabase(dbfile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                    }
                }
            }.start();
        }
    }

    /**
     * Copies in 1 KB chunks. A failure is logged and the partial copy deleted, so no file is left
     * to open.
     */
    private void copyFile(Context context, String filename, String offlinePath) {
        AssetManager assetManager = context.getAssets();

        InputStream in;
        OutputStream out;
        try {
            in = assetManager.open(filename);
            // The copy keeps the asset's name, which is the path the constructor checks and opens
            // afterwards.
            out = new FileOutputStream(offlinePath + File.separator + filename);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            // Also runs when opening the asset fails before any output exists; delete then just
            // returns false.
            new File(offlinePath + File.separator + filename).delete();
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Scans each subfolder of the offline folder and maps the number in each matching database
     * name to its file; offline/12/db_12.db is stored under key 12. Files directly in the offline
     * folder are ignored, a later file with the same number replaces an earlier one, and without
     * mounted storage the array is empty.
     */
    public SparseArray<File> getOfflineSceneryList() {
        SparseArray<File> offlineSids = new SparseArray<>();

        if (isExternalStorageWritable()) {
            File root = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + Constants.OFFLINE_PATH);
            File[] sidArray = root.listFiles();
            for (File sid : sidArray) {
                if (sid.isDirectory()) {
                    File[] dbFileList = sid.listFiles(dbNameFilter);
                    for (File dbFile : dbFileList) {
                        String file_name = dbFile.getName();
                        Matcher matcher = pattern.matcher(file_name);
                        if (matcher.find()) {
                            try {
                                // parseInt throws for a digit run too long for an int; such a file
                                // is logged and left out.
                                offlineSids.put(Integer.parseInt(matcher.group(1)), dbFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }
        }
        return offlineSids;
    }

    /**
     * Builds offline folder + sid + /db_<sid>.db, so sid 7 gives .../7/db_7.db, and returns it
     * only if the file exists; otherwise, or without mounted storage, returns null.
     */
    public File getSceneryDd(int sid) {
        if (isExternalStorageWritable()) {
            File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + Constants.OFFLINE_PATH + sid + File.separator + "db_" + sid + ".db");
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    private boolean isSceneryOffline(int sid) {
        return (getSceneryDd(sid) != null);
    }

    /**
     * The first call for a sid opens that scenery's database and stores the helper; later calls
     * for the same sid return the same helper and connection. Returns null when the database file
     * is absent.
     */
    public OfflineDataHelper getOfflineDataHelper(int sid) {
        if (isSceneryOffline(sid)) {
            OfflineDataHelper offlineDataHelper = this.databasePool.get(sid);
            if (offlineDataHelper == null) {
                // The file name here matches the one getSceneryDd checks, so the helper opens the
                // very file whose existence was just confirmed.
                offlineDataHelper = new OfflineDataHelper(getSceneryPath(sid).getAbsolutePath(), "db_" + sid + ".db");
                this.databasePool.put(sid, offlineDataHelper);
            }
            return offlineDataHelper;
        }
        return null;
    }

    /**
     * Creates the sid folder when missing so callers can write into it at once; returns null
     * without mounted storage.
     */
    public File getSceneryPath(int sid) {
        if (isExternalStorageWritable()) {
            File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + Constants.OFFLINE_PATH + sid + File.separator);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file;
        }
        return null;
    }

    /**
     * Unlike the other path methods, this one does not check whether storage is mounted.
     */
    public String getOfflinePath() {
        return Environment.getExternalStorageDirectory().getAbsoluteFile() + Constants.OFFLINE_PATH;
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Throws IOException when storage is not mounted, otherwise creates the sid folder. mkdirs
     * also returns false when the folder already exists, so the error is logged in that case too.
     */
    private File getStorageDir(int sid) throws IOException {
        String path = null;
        if (!isExternalStorageWritable()) {
            throw new IOException(path + " can't reachable");
        }
        File root = Environment.getExternalStorageDirectory();
        path = root.getAbsolutePath() + Constants.OFFLINE_PATH + sid + File.separator;
        File file = new File(path);
        Log.i(LOG_TAG, "TTS Storage Dir:" + file.getAbsolutePath());
        if (!file.mkdirs()) {
            Log.e(LOG_TAG, "Directory not created");
        }
        return file;
    }

    /**
     * A generic hook that receives one result value of type T.
     */
    public static abstract interface Callback<T> {
        public abstract void callback(T result);
    }
}
