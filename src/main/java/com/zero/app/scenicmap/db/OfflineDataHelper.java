/*
 * Opens one scenery database read-only and gives that same connection to a FacilityManager and a
 * SceneryManager, so both query it. close shuts the shared connection and clears the field, after
 * which getDatabase returns null.
 */
package com.zero.app.scenicmap.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.io.File;

public class OfflineDataHelper {
    private SQLiteDatabase mDatabase;
    private FacilityManager mSPointMgr;
    private SceneryManager mScenicSpotMgr;
    private SQLiteDatabase mSQLiteDatabase;
    private String dbPath;
    private String fileName;

    private SparseArray<SQLiteDatabase> dbPoll;

    public OfflineDataHelper(String path, String db_name) {
        this.dbPath = path;
        this.fileName = db_name;
        this.dbPoll = new SparseArray();

        // The file is opened in the constructor, so a missing or unreadable database fails here
        // rather than at the first query.
        this.mSQLiteDatabase = SQLiteDatabase
                .openDatabase(path + File.separator + fileName, null,
                        SQLiteDatabase.OPEN_READONLY);
        this.mSPointMgr = new FacilityManager(path, mSQLiteDatabase);
        this.mScenicSpotMgr = new SceneryManager(path, mSQLiteDatabase);
    }

    public FacilityManager getSPointMgr() {
        return this.mSPointMgr;
    }

    public SceneryManager getScenicSpotMgr() {
        return this.mScenicSpotMgr;
    }

    public SQLiteDatabase getDatabase() {
        synchronized (this) {
            return this.mSQLiteDatabase;
        }
    }

    /**
     * A second call finds the field null and does nothing; the managers still hold the closed
     * connection.
     */
    public synchronized void close() {
        if ((this.mSQLiteDatabase != null) && (this.mSQLiteDatabase.isOpen())) {
            this.mSQLiteDatabase.close();
            this.mSQLiteDatabase = null;
        }
    }
}
