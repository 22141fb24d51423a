/*
 * Stores watch-history rows in one SQLite table and answers lookups by URL. addHistory inserts the
 * fields of a HistoryLiveStream. The two getters read one column from the oldest row, the one with
 * the lowest id, whose link equals the given URL. removeHistory2Days prunes rows by timestamp.
 * Every call gets the database from SQLiteOpenHelper, and none closes it.
 */
package com.solvevia.playercores.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Watch history of live streams, one table. Timestamps are epoch milliseconds.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "history.db";
    /**
     * Raising this number runs onUpgrade, which throws away all stored history.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_HISTORY = "history";
    private static final String KEY_ID = "id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_WATCH_DURATION = "watch_duration";
    private static final String KEY_LINK = "link";
    private static final String KEY_LINK_LAST = "link_last";
    /**
     * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms.
     */
    private static final long TWO_DAYS_MS = 2L * 24 * 60 * 60 * 1000;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // timestamp is declared INTEGER although the row object supplies a String. SQLite's
        // integer affinity stores a numeric string as a number and applies the same affinity to
        // the bound cutoff, so the < in removeHistory2Days compares numbers.
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_DEVICE_ID + " TEXT, " + KEY_TIMESTAMP + " INTEGER, " + KEY_WATCH_DURATION + " TEXT, "
                + KEY_LINK + " TEXT, " + KEY_LINK_LAST + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every row before recreating the table, so no history survives a version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        onCreate(db);
    }

    public void addHistory(HistoryLiveStream history) {
        ContentValues values = new ContentValues();
        values.put(KEY_DEVICE_ID, history.getDeviceId());
        values.put(KEY_TIMESTAMP, history.getTimestamp());
        values.put(KEY_WATCH_DURATION, history.getWatchDuration());
        values.put(KEY_LINK, history.getLink());
        values.put(KEY_LINK_LAST, history.getLinkLast());
        // insert reports failure by returning -1 rather than throwing, and the row id it returns
        // goes unused.
        getWritableDatabase().insert(TABLE_HISTORY, null, values);
    }

    /**
     * The link of the oldest row stored for this URL, or "" when there is none.
     */
    public String getLinkFirstRowOfTable(String link) {
        return getFirstRowValue(KEY_LINK, link);
    }

    /**
     * The timestamp of the oldest row stored for this URL, or "" when there is none.
     */
    public String getTimeStampFirstRowOfTable(String link) {
        return getFirstRowValue(KEY_TIMESTAMP, link);
    }

    /**
     * Binds link as a ? argument, so quotes in a URL need no escaping. Ordering by id ascending
     * with limit "1" picks the first insert: rows with ids 3 and 7 for one URL give row 3's value.
     * getString returns a stored integer timestamp as text.
     */
    private String getFirstRowValue(String column, String link) {
        Cursor cursor = getReadableDatabase().query(TABLE_HISTORY, new String[]{column}, KEY_LINK + " = ?",
                new String[]{link}, null, null, KEY_ID + " ASC", "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            // The finally block closes the cursor even when reading throws.
            cursor.close();
        }
    }

    /**
     * Deletes the rows stored more than two days ago.
     */
    public void removeHistory2Days() {
        // At now = 1,000,000,000,000 the cutoff is 999,827,200,000. Rows stamped before it are
        // deleted, and a row stamped exactly at it stays.
        long cutoff = System.currentTimeMillis() - TWO_DAYS_MS;
        getWritableDatabase().delete(TABLE_HISTORY, KEY_TIMESTAMP + " < ?", new String[]{String.valueOf(cutoff)});
    }
}
