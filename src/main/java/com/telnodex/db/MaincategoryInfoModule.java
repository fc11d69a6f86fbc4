/*
 * Caches the main category list in the Maincategory table. Each save replaces the table's whole
 * contents, and each read turns every row back into a MainCategory object.
 */
package com.telnodex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telnodex.models.MainCategory;

import java.util.ArrayList;

public class MaincategoryInfoModule extends BaseModule {
	/**
	 * Reused across calls: selectAllMainCategoryList clears and refills this same list and returns
	 * it, so a reference returned earlier changes too.
	 */
	ArrayList<MainCategory> mainCatListData;
	public MaincategoryInfoModule(Context mContext) {
		super(mContext);
		mainCatListData = new ArrayList<MainCategory>();
	}

	public static void insertMainCategoryInformation(
			ArrayList<MainCategory> allCatList, DatabaseHelper dbHelper) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("CREATE TABLE IF NOT EXISTS \"Maincategory\" (" + "\"id\" INTEGER," + "\"name\" TEXT,"
				+ "\"image\" TEXT," + "\"banner\" TEXT"+")");
		// Every save wipes the table first, so it holds exactly the last list passed in, minus any
		// rows whose insert failed.
		db.execSQL("DELETE FROM " + " Maincategory");
		for (int i = 0; i < allCatList.size(); i++) {
			MainCategory m = allCatList.get(i);

			String query = "INSERT INTO " + "Maincategory" + " (id, "
					+ "name," + " image," + "banner" + ")" + "VALUES ( ? , ? , ? , ? )";

			try{
			// Each field goes through String.valueOf and is bound as text. A failing row is logged
			// and the loop moves on.
			db.execSQL(query, new Object[]{String.valueOf(m.getId()), String.valueOf(m.getName()),
					String.valueOf(m.getImage()), String.valueOf(m.getMobileCatImg())});
			}
			catch (Exception e){
				Log.d("DB","INSERT MAINCAT ERROR");
			}

		}

	}

	public ArrayList<MainCategory> selectAllMainCategoryList(DatabaseHelper dbHelper) {

		Cursor c = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			if (mainCatListData.size() > 0) {
				mainCatListData.clear();
			}
			String selectQuery = "Select * from " + "Maincategory";
			// If Maincategory has never been created, this throws, the catch logs it, and an empty
			// list is returned.
			c = db.rawQuery(selectQuery, new String[] {});
			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					do {
						// Columns are read by position (id, name, image, banner), and the fourth
						// constructor argument is always false.
						MainCategory mainCat = new MainCategory(c.getString(0),
								c.getString(1), c.getString(2), false,c.getString(3));
						mainCatListData.add(mainCat);
					} while (c.moveToNext());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		finally
		{

			if(c != null)
				c.close();
		}
		return mainCatListData;

	}

}
