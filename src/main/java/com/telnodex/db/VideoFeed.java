/*
 * Saves and restores one integer per video URL in the feedVideo table, which each call creates if
 * absent. saveCurrentPositionFor updates the URL's row, or inserts one when none matched, so each
 * URL keeps a single row.
 */
package com.telnodex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class VideoFeed extends BaseModule {

    private static final String TABLE_FEED_VIDEO = "feedVideo";
    private static final String COLUMN_FEED_URL = "feed_url";
    private static final String COLUMN_FEED_DURATION = "duration";
    private static final String COLUMN_ID = "id";
    private SQLiteDatabase db;

    public VideoFeed(Context context, DatabaseHelper dbHelper) {
        super(context);
        db = dbHelper.getWritableDatabase();
    }

    public void createTableIfNotExists(){
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FEED_VIDEO + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_FEED_URL + " VARCHAR, "
                + COLUMN_FEED_DURATION + " INTEGER)");
    }

    public void saveCurrentPositionFor(String feedUrl, int duration) {
        createTableIfNotExists();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_FEED_URL, feedUrl);
        // The value goes into the duration column and is what getLastPositionFor returns.
        contentValues.put(COLUMN_FEED_DURATION, duration);

        long res = db.update(TABLE_FEED_VIDEO, contentValues, COLUMN_FEED_URL + " = ?", new String[]{feedUrl});
        if (res == 0) {
            db.insert(TABLE_FEED_VIDEO, null, contentValues);
        }
    }

    public int getLastPositionFor(String feedUrl) {
        createTableIfNotExists();
        Cursor cursor = db.query(TABLE_FEED_VIDEO, new String[]{COLUMN_FEED_DURATION}, COLUMN_FEED_URL + " = ?", new String[]{feedUrl}, null, null, null);
        int value = 0;
        // An unknown URL returns 0. A saved 45000 comes back as 45000.
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(COLUMN_FEED_DURATION);
            if (index != -1) {
                value = cursor.getInt(index);
            }
        }
        cursor.close();

        return value;
    }
}
