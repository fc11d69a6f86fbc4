package com.telnodex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the local stores: the context, the shared database helper and its writable database.
 */
public class BaseModule {
	protected Context ctx;
	protected DatabaseHelper databaseObject;
	protected SQLiteDatabase db;

	public BaseModule(Context context) {
		ctx = context;
		databaseObject = DatabaseHelper.getDBInstance(context);
		db = databaseObject.getWritableDatabase();
	}
}
