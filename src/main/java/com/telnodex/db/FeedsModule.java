/*
 * Stores per-item state keyed by the pair (sub_id, feed_id). feeds_table holds read status, expand
 * flag and last played position, and feeds_table_home holds read status and expand flag. Inserts
 * first call Exists or ExistsEmergency and skip the write when the pair is present. Updates touch
 * only existing rows, except updateLastPos, which inserts when the pair is missing. Reads map
 * columns by position in onCreate's order: row_id, sub_id, feed_id, read_status, isExpand,
 * lastPlayedTime.
 */
package com.telnodex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.telnodex.models.Feed;

public class FeedsModule extends BaseModule {

	public FeedsModule(Context mContext) {
		super(mContext);
	}

	public void insertFeedsInfo(Feed f) {
		SQLiteDatabase db = this.databaseObject.getWritableDatabase();
		if (Exists(String.valueOf(f.getFeedId()), String.valueOf(f.getSubId())) == false) {

			// Values are spliced into the SQL as quoted literals, and the INTEGER columns convert
			// them to numbers on storage. Failures are logged and dropped.
			String querystr = "INSERT INTO " + "feeds_table"
					+ " (sub_id,feed_id,read_status,isExpand)" + "VALUES ( '"
					+ f.getSubId() + "' , '" + f.getFeedId() + "'  , '"
					+ f.getReadStatus() + "'  , '" + f.getIsExpand() + "' )";
			try {
				db.execSQL(querystr);
			} catch (Exception e) {
				Log.d("DB","INSERT FEED ERROR");
			}
		}

		else {
			Log.e("feedsModule ", "Already exist value during insertion");
		}

	}

	public void insertFeedsHomeInfo(Feed f) {
		SQLiteDatabase db = this.databaseObject.getWritableDatabase();
		if (ExistsEmergency(String.valueOf(f.getFeedId()), String.valueOf(f.getSubId())) == false) {

			String querystr = "INSERT INTO " + "feeds_table_home"
					+ " (sub_id, feed_id,read_status,isExpand)" + "VALUES ( '"
					+ f.getSubId() + "' , '" + f.getFeedId() + "'  , '"
					+ f.getReadStatus() + "'  , '" + f.getIsExpand() + "' )";
			// Unlike in insertFeedsInfo, a failure here is not caught and reaches the caller.
			db.execSQL(querystr);
		}

		else {
			Log.e("feedsModule ", "Already exist value during insertion");
		}

	}

	public void updateNewsFeedStatus(String subId, String feedId, String read_status, String isExpand) {
		SQLiteDatabase db = this.databaseObject.getWritableDatabase();
		try {
			String table = "feeds_table";
			String whereClause = "sub_id" + " =? AND " + "feed_id" + "=?";
			String[] whereArgs = new String[] { subId,feedId };

			ContentValues values = new ContentValues();
			values.put("read_status", read_status);
			values.put("isExpand", isExpand);
			// updating row
			long effectedrows = db.update(table, values, whereClause, whereArgs);
			Log.e("result ", "effected rows " + effectedrows);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateNewsFeedStatus(Feed f) {
		// Turns each field into text by string concatenation so the String overload can do the
		// update.
		updateNewsFeedStatus(f.getSubId()+"",f.getFeedId()+"",f.getReadStatus()+"",f.getIsExpand()+"");
	}

	public void updateLastPos(String subId,String feedId,Double position){
		try {
			SQLiteDatabase db = this.databaseObject.getWritableDatabase();
			// Exists takes the feed id first, then the sub id.
			if (Exists(feedId, subId) == false) {

				// New rows get 1 for read_status and isExpand, and the position as text.
				String querystr = "INSERT INTO " + "feeds_table"
						+ " (sub_id,feed_id,read_status,isExpand,lastPlayedTime)"
						+ "VALUES ( ? , ?  , 1  , 1  , ? )";
				// Any failure in either branch ends in the empty catch below, so the caller gets
				// no sign that the position was not saved.
				db.execSQL(querystr, new Object[]{subId, feedId, String.valueOf(position)});

			}
			else{
				String table = "feeds_table";
				String whereClause = "sub_id" + " =? AND " + "feed_id" + "=?";
				String[] whereArgs = new String[]{subId, feedId};
				ContentValues values = new ContentValues();
				values.put("lastPlayedTime", position);
				// updating row
				db.update(table, values, whereClause, whereArgs);
			}
		}
		catch (Exception e){}
	}
	public Integer getLastPos(String subId,String feedId){
		Integer lastPos = 0;
		SQLiteDatabase db = this.databaseObject.getWritableDatabase();
		String querystr = "select * from " + "feeds_table"
				+ " WHERE " + "feed_id" + " =? AND " + "sub_id" + "=? ";

		Cursor c = db.rawQuery(querystr,new String[]{feedId,subId});
		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				// Column 5 is lastPlayedTime. A missing pair leaves the result at 0.
				lastPos = c.getInt(5);
			}
		}
		c.close();
		return lastPos;
	}

	public void deleteAll() {
		// Clears only feeds_table and leaves feeds_table_home as it is.
		db.execSQL("delete from " + "feeds_table");
	}

	public void updateAudioStatus(String sub_id, String feed_id) {
		// Marks the pair as read and expanded. Like the method it calls, it changes nothing if the
		// pair has no row.
		updateNewsFeedStatus(sub_id, feed_id, "1", "1");
	}

	/**
	 * Returns true when at least one row matches; the (sub_id, feed_id) index serves this lookup.
	 */
	public  boolean Exists(String feed_id, String sub_id) {
		SQLiteDatabase db = this.databaseObject.getWritableDatabase();
		boolean  result = false;

		String querystr = "select * from " + "feeds_table"
				+ " WHERE " + "feed_id" + " =? AND " + "sub_id" + "=? ";

		Cursor c = db.rawQuery(querystr,new String[]{feed_id,sub_id});
		if (c.getCount() > 0) {
			c.close();
			result = true;
		}
		else
			c.close();
		return result;
	}

public  boolean ExistsEmergency(String feed_id, String sub_id) {
		SQLiteDatabase db = this.databaseObject.getWritableDatabase();
		boolean  result = false;

		String querystr = "select * from " + "feeds_table_home"
				+ " WHERE " + "feed_id" + " =? AND " + "sub_id" + "=? ";

		Cursor c = db.rawQuery(querystr,new String[]{feed_id,sub_id});
		if (c.getCount() > 0) {
			c.close();
			result = true;
		}
		else
			c.close();
		return result;
	}

	public Feed fetchNewsFeedsInfo(String sub_id, String feed_id) {
		SQLiteDatabase db = this.databaseObject.getWritableDatabase();
		Feed f = null;
		// The result is null when either id is null, no row matches, or the query fails.
		if (sub_id != null && feed_id != null) {
			try {

				String querystr = "select * from " + "feeds_table"
						+ " WHERE " + "sub_id" + " =? AND " + "feed_id" + "=? ";

				Cursor c = db.rawQuery(querystr,new String[]{sub_id,feed_id});
				if (c != null && c.getCount() > 0) {
					if (c.moveToFirst()) {
						boolean isExpand = false;
						// Any positive isExpand value maps to true.
						if (c.getInt(4) > 0)
							isExpand = true;
						f = new Feed(c.getInt(0), c.getInt(1), c.getInt(2),
								c.getInt(3), isExpand);
					}
				}
				c.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return f;
	}

	public Feed fetchNewsFeedsEmergencyInfo(String sub_id, String feed_id) {
		SQLiteDatabase db = this.databaseObject.getWritableDatabase();
		Feed f = null;
		try {

			String querystr = "select * from " + "feeds_table_home"
					+ " WHERE " + "sub_id" + " =? AND " + "feed_id" + "=? ";

			Cursor c = db.rawQuery(querystr,new String[]{sub_id,feed_id});
			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					boolean isExpand = false;
					if (c.getInt(4) > 0)
						isExpand = true;
					f = new Feed(c.getInt(0), c.getInt(1), c.getInt(2),
							c.getInt(3),isExpand);
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}

	public void checkIndexing(String sub_id,String feed_id){

		SQLiteDatabase db = this.databaseObject.getWritableDatabase();
		try {

			// EXPLAIN QUERY PLAN returns SQLite's plan rows instead of data. Column 3 holds the
			// plan text, which names the index when it is used.
			String querystr = "EXPLAIN QUERY PLAN select * from " + "feeds_table"
					+ " WHERE " + "sub_id" + " =? AND " + "feed_id" + "=? ";

			Cursor c = db.rawQuery(querystr,new String[]{sub_id,feed_id});
			if (c.getCount() > 0 && c.moveToFirst()) {

				Toast.makeText(ctx,"Indexing initiated successfully\nProof:"+c.getString(3),Toast.LENGTH_SHORT).show();
				c.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the share of the sub id's rows whose read_status is 1, from 0.0 to 1.0. For example,
	 * 10 rows with 4 read gives 0.4.
	 */
	public double getProgressValueForSub(String sub_id) {
		SQLiteDatabase db = this.databaseObject.getWritableDatabase();
		double total = 0;
		double read = 0;
		try {

			String querystr = "select * from " + "feeds_table"
					+ " WHERE " + "sub_id" + " =?";

			Cursor c = db.rawQuery(querystr,new String[]{sub_id});
			 querystr = "select * from " + "feeds_table"
					+ " WHERE " + "sub_id" + " =? AND " + "read_status" + "=?";

			Cursor cc = db.rawQuery(querystr,new String[]{sub_id,"1"});

			total = c.getCount();
			read = cc.getCount();

			// With no rows the divisor becomes 100, so the result is 0 instead of 0/0.
			total = total == 0 ? 100 : total;
			c.close();
			cc.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return read/total;
	}

}
