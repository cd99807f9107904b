/*
 * Maps Trip objects to and from rows of the trip table through the TripDbHelper singleton. Writes
 * go through tripToValues, which turns a trip into ContentValues. Reads go through selectQuery,
 * which walks a cursor and builds each Trip with cursorToTrip. Every public method that touches
 * the database first checks that the helper exists and does nothing, or returns 0 or null, while
 * it does not, so TripDbHelper.setInstance must run before these calls have any effect. Rows are
 * addressed by the trip's id, which insert copies back into the Trip.
 */
package com.cyrivo.saec.core.io.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyrivo.saec.core.io.db.SaecTripContract.TripDB;
import com.cyrivo.saec.core.trip.Trip;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TripDao {

    /**
     * Columns fetched on every read; cursorToTrip looks each one up by name, so any column it
     * reads must be listed here or getColumnIndexOrThrow throws.
     */
    private String[] projection = {
            TripDB.COL_NAME_TRIP_ID,
            TripDB.COL_NAME_TRIP_VEHICULE,
            TripDB.COL_NAME_TRIP_DRIVER,
            TripDB.COL_NAME_TRIP_START_DATE,
            TripDB.COL_NAME_TRIP_END_DATE,
            TripDB.COL_NAME_TRIP_TIME_STOPPED,
            TripDB.COL_NAME_TRIP_MAX_X,
            TripDB.COL_NAME_TRIP_MIN_X,
            TripDB.COL_NAME_TRIP_MAX_Y,
            TripDB.COL_NAME_TRIP_MIN_Y,
            TripDB.COL_NAME_TRIP_MAX_Z,
            TripDB.COL_NAME_TRIP_MIN_Z,
            TripDB.COL_NAME_TRIP_ECO_AVG,
            TripDB.COL_NAME_TRIP_UPLOADED,
            TripDB.COL_NAME_TRIP_DISTANCE
    };

    /**
     * Returns the new row id and also stores it in the trip; SQLite's insert returns -1 on
     * failure, and that -1 is stored as well. Without a helper it returns 0 and leaves the trip
     * unchanged.
     */
    public long insert(final Trip trip) {
        long res = 0;
        ContentValues values;
        if (TripDbHelper.getInstance() == null) return res;
        values = tripToValues(trip);
        res = TripDbHelper.getInstance().getWritableDatabase().insert(
                TripDB.TABLE_NAME,
                null,
                values
        );
        trip.setId(res);
        return res;
    }

    public void delete(Trip trip) {
        if(TripDbHelper.getInstance() == null) return;
        // The long id is concatenated into the WHERE clause, e.g. "id = 42". Only the trip row is
        // removed; its samples are removed through TripDataDao.deleteAll.
        String selection = TripDB.COL_NAME_TRIP_ID+" = "+trip.getId();
        TripDbHelper.getInstance().getWritableDatabase().delete(TripDB.TABLE_NAME, selection, null);
    }

    /**
     * Returns null when the helper is not set, and otherwise a list that is empty when no row
     * matches; a null where selects every row.
     */
    private List<Trip> selectQuery(String where) {
        Cursor cursor;
        List<Trip> res = null;
        if (TripDbHelper.getInstance()  == null) return res;
        res = new ArrayList<>();
        cursor = TripDbHelper.getInstance().getWritableDatabase().query(TripDB.TABLE_NAME,
                projection,
                where,
                null,
                null,
                null,
                null
        );
        // On an empty cursor moveToFirst leaves the position after the last row, so the loop body
        // never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Trip trip = cursorToTrip(cursor);
            res.add(trip);
            cursor.moveToNext();
        }
        cursor.close();
        return res;
    }

    public List<Trip> select() {
        return selectQuery(null);
    }

    /**
     * Picks a trip that is not yet uploaded and whose end date is not 0, i.e. one saved with a
     * real end time. There is no ORDER BY, so which match comes first is up to SQLite. Returns
     * null when nothing matches or the helper is missing.
     */
    public Trip selectUnuploaded() {
        List<Trip> res = selectQuery(TripDB.COL_NAME_TRIP_UPLOADED + " = 0 "
                + " AND " + TripDB.COL_NAME_TRIP_END_DATE + " != 0 "
        );
        return res != null && res.size() > 0 ? res.get(0) : null;
    }

    /**
     * Rewrites every mapped column from the trip, matched by its id, so the id must already be
     * set, e.g. by insert.
     */
    public void updateAll(Trip trip) {
        ContentValues values = tripToValues(trip);
        update(trip, values);
    }

    /**
     * Changes only the uploaded column and leaves the other stored values as they are.
     */
    public void updateUploaded(Trip trip) {
        ContentValues values = new ContentValues();
        values.put(TripDB.COL_NAME_TRIP_UPLOADED, trip.getUploaded());
        update(trip, values);
    }

    /**
     * If the trip's id matches no row, nothing is changed and no error is raised.
     */
    public void update(Trip trip, ContentValues values) {
        if(TripDbHelper.getInstance() == null) return;
        String selection = TripDB.COL_NAME_TRIP_ID+" = "+trip.getId();
        TripDbHelper.getInstance().getWritableDatabase().update(TripDB.TABLE_NAME, values, selection, null);
    }

    /**
     * getTime is called on the start date, so it must be non-null; a null end is stored as 0.
     */
    private ContentValues tripToValues(Trip trip) {
        ContentValues values = new ContentValues();
        values.put(TripDB.COL_NAME_TRIP_VEHICULE, trip.getVehiculeId());
        values.put(TripDB.COL_NAME_TRIP_START_DATE, trip.getStart().getTime());
        values.put(TripDB.COL_NAME_TRIP_END_DATE, trip.getEnd() != null ? trip.getEnd().getTime() : 0);
        values.put(TripDB.COL_NAME_TRIP_TIME_STOPPED, trip.getTimeStoppedElasped());
        values.put(TripDB.COL_NAME_TRIP_MAX_X, trip.getX().getMax());
        values.put(TripDB.COL_NAME_TRIP_MIN_X, trip.getX().getMin());
        values.put(TripDB.COL_NAME_TRIP_MAX_Y, trip.getY().getMax());
        values.put(TripDB.COL_NAME_TRIP_MIN_Y, trip.getY().getMin());
        values.put(TripDB.COL_NAME_TRIP_MAX_Z, trip.getZ().getMax());
        values.put(TripDB.COL_NAME_TRIP_MIN_Z, trip.getZ().getMin());
        values.put(TripDB.COL_NAME_TRIP_DISTANCE, trip.getDistance());
        values.put(TripDB.COL_NAME_TRIP_ECO_AVG, trip.getEcoAvg());
        values.put(TripDB.COL_NAME_TRIP_UPLOADED, trip.getUploaded());
        return values;
    }

    /**
     * A stored end of 0 comes back as new Date(0), the epoch, so an unfinished trip reads back
     * with an end at the epoch instead of null.
     */
    private Trip cursorToTrip(Cursor cursor) {
        Trip trip = new Trip();
        trip.setId(cursor.getLong(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_ID)));
        trip.setVehiculeId(cursor.getString(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_VEHICULE)));
        trip.setStart(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_START_DATE))));
        trip.setEnd(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_END_DATE))));
        trip.getX().setMin(cursor.getDouble(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_MIN_X)));
        trip.getX().setMax(cursor.getDouble(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_MAX_X)));
        trip.getY().setMin(cursor.getDouble(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_MIN_Y)));
        trip.getY().setMax(cursor.getDouble(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_MAX_Y)));
        trip.getZ().setMin(cursor.getDouble(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_MIN_Z)));
        trip.getZ().setMax(cursor.getDouble(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_MAX_Z)));
        trip.setEcoAvg(cursor.getDouble(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_ECO_AVG)));
        trip.setDistance(cursor.getDouble(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_DISTANCE)));
        trip.setTimeStoppedElasped(cursor.getLong(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_TIME_STOPPED)));
        // The flag is true only for a stored 1; 0 or any other value gives false.
        trip.setUploaded(cursor.getInt(cursor.getColumnIndexOrThrow(TripDB.COL_NAME_TRIP_UPLOADED))==1);
        return trip;
    }
}
