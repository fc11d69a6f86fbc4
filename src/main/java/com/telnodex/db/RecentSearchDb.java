/*
 * Keeps a list of search strings without repeats and returns them newest first.
 */
package com.telnodex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class RecentSearchDb extends BaseModule {

	public SQLiteDatabase db;

	public RecentSearchDb(Context mContext, DatabaseHelper dbHelper) {
		super(mContext);
		db = dbHelper.getWritableDatabase();
	}

	public void createTableIfNotExists(){
		db.execSQL("CREATE TABLE IF NOT EXISTS \"searches\" (" + "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "\"string\" TEXT"+")");
	}

	public void insertSearch(String search) {

		createTableIfNotExists();

		// Deleting an equal string before inserting moves a repeated search to the top instead of
		// storing it twice.
		removeSearch(search);

		try {
			db.execSQL("INSERT INTO searches" + "(string)" + " VALUES(?)", new String[]{search});
		}

		catch (Exception ed){
			Log.d("DB","INSERT SEARCH ERROR");
		}

	}
	public void removeSearch(String title){
		db.execSQL("DELETE FROM searches WHERE string = ?",new String[]{title});
	}

	public ArrayList<String> getRecentSearches(){

		createTableIfNotExists();
		ArrayList<String> searches = new ArrayList<>();
		// AUTOINCREMENT ids only grow, so descending id order puts the latest insert first.
		String selectQuery = "Select * from searches ORDER BY id DESC";
		Cursor c = db.rawQuery(selectQuery, new String[]{});
		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				do {
					// Column 1 is the search text, and there is no limit on how many are returned.
					searches.add(c.getString(1));
				} while (c.moveToNext());
			}
		}
		c.close();

		return searches;
	}

}
