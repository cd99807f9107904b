/*
 * Stores and loads the per-sample TripData rows of the trip_data table, each linked to a trip
 * through the trip id the caller passes in. dataToValues and cursorToData convert between a
 * TripData and a row. selectQuery returns the matches as a queue with the newest sample first.
 * Like TripDao, each method that touches the database returns early when the TripDbHelper
 * singleton is not set. Samples are updated by their own id_pk but selected and deleted by their
 * trip id.
 */
package com.cyrivo.saec.core.io.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.cyrivo.saec.core.io.db.SaecTripContract.TripDataDB;
import com.cyrivo.saec.core.trip.TripData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class TripDataDao {

    /**
     * Must include every column that cursorToData reads by name, or getColumnIndexOrThrow throws.
     */
    String[] projection = {
            TripDataDB.COL_NAME_TRIP_DATA_ID_AUTO,
            TripDataDB.COL_NAME_TRIP_DATA_ID_FK,
            TripDataDB.COL_NAME_TRIP_DATA_DATE,
            TripDataDB.COL_NAME_TRIP_DATA_LAT,
            TripDataDB.COL_NAME_TRIP_DATA_LONG,
            TripDataDB.COL_NAME_TRIP_DATA_RPM,
            TripDataDB.COL_NAME_TRIP_DATA_SPEED,
            TripDataDB.COL_NAME_TRIP_DATA_CONSO,
            TripDataDB.COL_NAME_TRIP_DATA_EMISSION,
            TripDataDB.COL_NAME_TRIP_DATA_UPLOADED
    };

    /**
     * Sorts by sample time, newest first, so the head of a returned queue is the latest sample;
     * samples stored without a location have time 0 and come last.
     */
    String sortByDate = TripDataDB.COL_NAME_TRIP_DATA_DATE + " DESC";

    /**
     * Returns the same object with its id set to the new id_pk, or to -1 if SQLite's insert fails;
     * without a helper it returns null and leaves the sample untouched.
     */
    public TripData insert(final TripData trip, final long tripId) {
        long lastInsertId = 0;
        ContentValues values;
        //check initialized
        if (TripDbHelper.getInstance() == null) return null;
        values = dataToValues(trip, tripId);
        if(values != null) {
            lastInsertId = TripDbHelper.getInstance().getWritableDatabase().insert(
                    TripDataDB.TABLE_NAME,
                    null,
                    values
            );
        }
        trip.setId(lastInsertId);
        return trip;
    }

    public void deleteAll(final long idTrip) {
        if (TripDbHelper.getInstance() == null) return;
        // Removes every sample of one trip; for example "id = 7" matches the trip link column, not
        // id_pk.
        String selection = TripDataDB.COL_NAME_TRIP_DATA_ID_FK +" = "+idTrip;
        TripDbHelper.getInstance().getWritableDatabase().delete(TripDataDB.TABLE_NAME, selection, null);
    }

    /**
     * Rewrites all columns, including the trip link taken from idTrip, on the row whose id_pk
     * equals the sample's id.
     */
    public void updateAll(TripData data, long idTrip) {
        ContentValues values = dataToValues(data, idTrip);
        update(data, values);
    }

    public void updateUploaded(TripData data) {
        ContentValues values = new ContentValues();
        values.put(TripDataDB.COL_NAME_TRIP_DATA_UPLOADED, data.getUploaded());
        update(data, values);
    }

    public void update(TripData data, ContentValues values) {
        if (TripDbHelper.getInstance() == null) return;
        // The sample's id must be the id_pk set by insert or cursorToData; an id of 0 matches no
        // row, because AUTOINCREMENT keys start at 1.
        String selection = TripDataDB.COL_NAME_TRIP_DATA_ID_AUTO+" = "+data.getId();
        TripDbHelper.getInstance().getWritableDatabase().update(TripDataDB.TABLE_NAME, values, selection, null);
    }

    public BlockingQueue<TripData> select(final long id) {
        return selectQuery(TripDataDB.COL_NAME_TRIP_DATA_ID_FK +" = "+id);
    }

    /**
     * Only the samples of trip id whose uploaded flag is stored as 0.
     */
    public BlockingQueue<TripData> selectUnuploaded(final long id) {
        return selectQuery(TripDataDB.COL_NAME_TRIP_DATA_ID_FK +" = "+id
                +" AND "+TripDataDB.COL_NAME_TRIP_DATA_UPLOADED +" = 0"
        );
    }

    /**
     * Returns null when the helper is not set; otherwise it returns a new, unbounded
     * LinkedBlockingDeque filled in cursor order, which is empty when nothing matches.
     */
    private BlockingQueue<TripData> selectQuery(final String where) {
        Cursor cursor;
        BlockingQueue<TripData> res = null;
        //check initialized
        if (TripDbHelper.getInstance()  == null) return null;
        cursor = TripDbHelper.getInstance().getWritableDatabase().query(TripDataDB.TABLE_NAME,
                projection,
                where,
                null,
                null,
                null,
                sortByDate
        );
        res = new LinkedBlockingDeque<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TripData data = cursorToData(cursor);
            res.add(data);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return res;
    }

    /**
     * A sample with no location stores 0 for time, latitude and longitude, so it reads back with a
     * location at 0,0 and time 0 rather than none.
     */
    private ContentValues dataToValues(final TripData data, final long idTrip) {
        ContentValues values = new ContentValues();
        values.put(TripDataDB.COL_NAME_TRIP_DATA_ID_FK, idTrip);
        values.put(TripDataDB.COL_NAME_TRIP_DATA_DATE, data.getLocation() != null
                ? data.getLocation().getTime() : 0);
        values.put(TripDataDB.COL_NAME_TRIP_DATA_LAT, data.getLocation() != null
                ? data.getLocation().getLatitude() : 0);
        values.put(TripDataDB.COL_NAME_TRIP_DATA_LONG, data.getLocation() != null
                ? data.getLocation().getLongitude() : 0);
        values.put(TripDataDB.COL_NAME_TRIP_DATA_RPM, data.getRpm());
        values.put(TripDataDB.COL_NAME_TRIP_DATA_SPEED, data.getSpeed());
        values.put(TripDataDB.COL_NAME_TRIP_DATA_CONSO, data.getConso());
        values.put(TripDataDB.COL_NAME_TRIP_DATA_EMISSION, data.getEmission());
        values.put(TripDataDB.COL_NAME_TRIP_DATA_UPLOADED, data.getUploaded());
        return values;
    }

    private TripData cursorToData(Cursor cursor) {
        TripData data = new TripData();
        // Only the time, latitude and longitude are restored; other Location fields keep their
        // defaults, and the provider name is empty.
        Location location = new Location("");
        location.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(TripDataDB.COL_NAME_TRIP_DATA_DATE)));
        location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(TripDataDB.COL_NAME_TRIP_DATA_LAT)));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(TripDataDB.COL_NAME_TRIP_DATA_LONG)));
        data.setLocation(location);
        data.setId(cursor.getLong(cursor.getColumnIndexOrThrow(TripDataDB.COL_NAME_TRIP_DATA_ID_AUTO)));
        data.setConso(cursor.getDouble(cursor.getColumnIndexOrThrow(TripDataDB.COL_NAME_TRIP_DATA_CONSO)));
        data.setEmission(cursor.getDouble(cursor.getColumnIndexOrThrow(TripDataDB.COL_NAME_TRIP_DATA_EMISSION)));
        data.setSpeed(cursor.getInt(cursor.getColumnIndexOrThrow(TripDataDB.COL_NAME_TRIP_DATA_SPEED)));
        data.setRpm(cursor.getInt(cursor.getColumnIndexOrThrow(TripDataDB.COL_NAME_TRIP_DATA_RPM)));
        data.setUploaded(cursor.getInt(cursor.getColumnIndexOrThrow(TripDataDB.COL_NAME_TRIP_DATA_UPLOADED)) == 1);
        return data;
    }
}
