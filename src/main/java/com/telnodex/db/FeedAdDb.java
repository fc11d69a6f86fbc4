/*
 * Records, per feed id, a time 120 seconds in the future and later answers whether that time is
 * still ahead of the clock. The feedAd table is created on demand at the start of each public
 * call, so callers need no setup step.
 */
package com.telnodex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FeedAdDb extends BaseModule{

    private static final String TABLE_FEED_AD = "feedAd";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_EXPIRE_AT = "expire_at";
    private static final String COLUMN_FEED_ID = "feed_id";
    private SQLiteDatabase db;

    public FeedAdDb(Context context, DatabaseHelper dbHelper) {
        super(context);
        db = dbHelper.getWritableDatabase();
    }

    public void createTableIfNotExists() {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FEED_AD + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_FEED_ID + " INTEGER, " + COLUMN_EXPIRE_AT + " INTEGER)");
    }

    public void insertOrUpdateFeed(String feedId) {
        createTableIfNotExists();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_FEED_ID, Integer.parseInt(feedId));
        // Expiry is now plus 120,000 ms. Set at 1,000,000 it reads 1,120,000, so isNotExpiredAd is
        // true at 1,100,000 and false from 1,120,000 on.
        contentValues.put(COLUMN_EXPIRE_AT, System.currentTimeMillis() + (120 * 1000));

        // Updating first and inserting only when no row matched keeps one row per feed id. The
        // parseInt above throws on a non-numeric id before any write.
        long res = db.update(TABLE_FEED_AD, contentValues, COLUMN_FEED_ID + " = ?", new String[]{feedId});
        if (res == 0) {
            db.insert(TABLE_FEED_AD, null, contentValues);
        }
    }

    public Boolean isNotExpiredAd(String feedId) {
        createTableIfNotExists();
        Cursor cursor = db.query(TABLE_FEED_AD, new String[]{COLUMN_EXPIRE_AT}, COLUMN_FEED_ID + " = ?", new String[]{feedId}, null, null, null);
        // A feed id with no row counts as expired.
        if (cursor != null && cursor.moveToFirst()) {
            long expireAtValue = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_EXPIRE_AT));
            cursor.close();
            return expireAtValue > System.currentTimeMillis();
        } else {
            if (cursor != null) cursor.close();
            return false;
        }
    }
}
