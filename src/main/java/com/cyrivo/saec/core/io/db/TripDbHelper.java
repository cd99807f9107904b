/*
 * Holds the single SQLiteOpenHelper for the trip database, which both DAOs reach through
 * getInstance. setInstance creates it once, and closeDatabase closes and clears it. onCreate and
 * onUpgrade build or rebuild the two tables.
 */
package com.cyrivo.saec.core.io.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrivo.saec.core.io.db.SaecTripContract.TripDB;
import com.cyrivo.saec.core.io.db.SaecTripContract.TripDataDB;

public class TripDbHelper extends SQLiteOpenHelper {

    private static TripDbHelper INSTANCE = null;
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "SAECv3.db";

    private TripDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * @return Instance db
     */
    public static TripDbHelper getInstance() {
        // Null before setInstance and after closeDatabase; the DAOs treat null as "do nothing".
        return INSTANCE;
    }

    /**
     * @param context Context of activity
     */
    public static void setInstance(final Context context) {
        //Init singleton
        if (INSTANCE == null) {
            synchronized (TripDbHelper.class) {
                // Checking again inside the lock means two threads that both passed the first
                // check still create only one helper.
                if (INSTANCE == null) {//Double check for multithread
                    INSTANCE = new TripDbHelper(context);
                }
            }
        }
    }

    /**
     * @return SQLiteDatabase database instance
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /**
     * Method to close db and destroy instance
     */
    public static void closeDatabase() {
        if (INSTANCE != null) {
            INSTANCE.close();
            // Clearing the field lets the next setInstance build a new helper; until then every
            // DAO call is a no-op.
            INSTANCE = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The trip table is created first so that the foreign key in trip_data has a table to
        // refer to.
        db.execSQL(TripDB.SQL_CREATE_TRIP_TABLE);
        db.execSQL(TripDataDB.SQL_CREATE_TRIP_LOCATION_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops both tables, discarding all stored trips and samples, and then
        // recreates them empty.
        db.execSQL(TripDB.SQL_DROP_TRIP_TABLE);
        db.execSQL(TripDataDB.SQL_DROP_TRIP_LOCATION_TABLE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade takes the same drop-and-recreate path as an upgrade.
        onUpgrade(db, oldVersion, newVersion);
    }

    public enum TypeDB {WRITABLE, READABLE}
}
