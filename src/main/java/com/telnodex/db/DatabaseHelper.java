/*
 * Keeps one shared helper for the app's SQLite file. On first use the file is filled by copying a
 * bundled asset of the same name into the app's databases folder, then opened read-write.
 * getDBInstance sets the order: construct, createDatabase (existence check, empty-file creation,
 * copy), then openDatabase. Two handles to the same file exist: myDataBase from openDatabase, and
 * the one SQLiteOpenHelper manages for getReadableDatabase and getWritableDatabase, which the
 * other db classes use. onCreate and onUpgrade define the two feeds tables and their index, and
 * other tables are created on demand by the classes that use them.
 */
package com.telnodex.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Single shared instance, built only on the first getDBInstance call.
     */
    private static DatabaseHelper databaseHelper;
    /**
     * Replaced by every getDBInstance call, so copyDataBase reads assets through the most recently
     * passed context.
     */
    private static Context myContext;

    private static final String ROW_ID = "row_id";
    private static final String SUB_ID = "sub_id";
    private static final String FEED_ID = "feed_id";
    private static final String READ_STATUS = "read_status";
    private static final String IS_EXPAND = "isExpand";
    private static final String LAST_PLAYED_TIME = "lastPlayedTime";

    private static final String FEEDS_TABLE_NAME = "feeds_table";
    private static final String FEEDS_TABLE_HOME_NAME = "feeds_table_home";

    //The Android's default system path of your application database.

    public static final String DATABASE_PATH = "/data/data/" + "com.telnodex" + "/databases/";

    private static final String DATABASE_NAME = "Yiddish24v2.sqlite";
    /**
     * When the helper opens a file whose stored version is lower than this, onUpgrade runs and the
     * feeds tables are dropped and recreated.
     */
    public static final int DATABASE_VERSION = 2;

    private SQLiteDatabase myDataBase;

    public static DatabaseHelper getDBInstance(Context context) {
        myContext = context;
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(myContext);
            // If the copy fails the error is only logged, so the instance is still cached and
            // returned with myDataBase unopened. Later calls do not retry because databaseHelper
            // is no longer null.
            try {
                databaseHelper.createDatabase();
                databaseHelper.openDatabase();
            } catch (IOException e) {
                Log.e("Error", "Database Error");
            }
        }
        return databaseHelper;
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    public void createDatabase() throws IOException {
        boolean dbExist = checkDataBase();

        if (dbExist) {
            Log.v("DB Exists", "db exists");
        } else {
            try {
                // Asks SQLiteOpenHelper to create the file, which runs onCreate. It is then closed
                // so the copy below can overwrite it.
                this.getReadableDatabase();
                close();
                copyDataBase();

            } catch (IOException e) {
                e.printStackTrace();
                // Removes a partly written file so the next checkDataBase does not take it for a
                // complete copy.
                db_delete();
                throw e;
            }
        }
    }


    /**
     * Only tests that the file exists; it does not open it or check its contents or version.
     */
    private boolean checkDataBase() {
        boolean checkDB_b = false;
            try {
                String myPath = DATABASE_PATH + DATABASE_NAME;
                File dbFile = new File(myPath);

                checkDB_b = dbFile.exists();

            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            return checkDB_b;
    }

    private void copyDataBase() throws IOException {

        // Path to the just created empty db
        String outFileName = DATABASE_PATH + DATABASE_NAME;

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DATABASE_NAME);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop, and each pass writes only the
        // bytes actually read.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myInput.close();
        myOutput.flush();
        myOutput.close();
    }

    public void db_delete() {
        File file = new File(DATABASE_PATH + DATABASE_NAME);
        if (file.exists()) {
            file.delete();
            System.out.println("delete database file.");
        }
    }

    public void openDatabase() throws SQLException {
        //Open the database
        String myPath = DATABASE_PATH + DATABASE_NAME;
        // This opens a second, independent handle, not the one returned by getWritableDatabase.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Closes both the handle from openDatabase and the helper-managed one.
     */
    public synchronized void closeDataBase() throws SQLException {
        if (myDataBase != null)
            myDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE " + FEEDS_TABLE_NAME
                + " (" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SUB_ID + " INTEGER, " + FEED_ID + " INTEGER, "
                + READ_STATUS + " INTEGER DEFAULT 0, "
                + IS_EXPAND + " INTEGER DEFAULT 0, "
                + LAST_PLAYED_TIME + " INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + FEEDS_TABLE_HOME_NAME
                + " (" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SUB_ID + " INTEGER, " + FEED_ID + " INTEGER, "
                + READ_STATUS + " INTEGER DEFAULT 0, "
                + IS_EXPAND + " INTEGER DEFAULT 0)");

        // Composite index on (sub_id, feed_id), matching the FeedsModule lookups that filter on
        // both columns.
        db.execSQL("CREATE INDEX feed_table_index ON "+FEEDS_TABLE_NAME+"(" + SUB_ID + ","+ FEED_ID + ");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("Database Upgrade", "Database version higher than old.");

        // Maincategory is dropped too and not recreated here; MaincategoryInfoModule creates it
        // again on its next insert.
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + FEEDS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + FEEDS_TABLE_HOME_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + "Maincategory");
            onCreate(db);
        }
    }
}
