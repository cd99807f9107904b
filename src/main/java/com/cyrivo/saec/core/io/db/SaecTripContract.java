/*
 * Defines the SQLite schema for two tables, one summary row per trip and one row per recorded
 * sample, as column-name constants plus the CREATE and DROP statements built from them. The DAOs
 * use these names in their projections, ContentValues and WHERE clauses. TripDbHelper runs the
 * statements when it creates or rebuilds the database. Each trip_data row points at a trip row
 * through its "id" column, so the trip table is created first.
 */
package com.cyrivo.saec.core.io.db;

import android.provider.BaseColumns;

public final class SaecTripContract {

    private static final String COMMA_SEP = ",";

    /**
     * Each type fragment starts with a space so it can follow a column name directly; where an
     * extra " " is also added, the SQL just gets two spaces, which SQLite accepts.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String NUMERIC_TYPE = " NUMERIC";
    /**
     * SQLite gives a declared type of "DOUBLE" REAL affinity, so these columns store
     * floating-point values.
     */
    private static final String REAL_TYPE = " DOUBLE";
    private static final String INTEGER_TYPE = " INTEGER";

    public SaecTripContract() {
    }

    /**
     * Its "id" is AUTOINCREMENT, so SQLite assigns it on insert and does not reuse the ids of
     * deleted rows.
     */
    public static abstract class TripDB implements BaseColumns {
        public static final String TABLE_NAME = "trip";

        public static final String COL_NAME_TRIP_ID = "id";
        public static final String COL_NAME_TRIP_VEHICULE = "vehicule_id";
        public static final String COL_NAME_TRIP_DRIVER = "driver";
        public static final String COL_NAME_TRIP_START_DATE = "start_date";
        /**
         * A value of 0 means the trip had no end when it was written; TripDao writes 0 for a
         * missing end and selects finished trips with "!= 0".
         */
        public static final String COL_NAME_TRIP_END_DATE = "end_date";
        public static final String COL_NAME_TRIP_TIME_STOPPED = "time_stopped";
        public static final String COL_NAME_TRIP_MAX_X = "max_x";
        public static final String COL_NAME_TRIP_MIN_X = "min_x";
        public static final String COL_NAME_TRIP_MAX_Y = "max_y";
        public static final String COL_NAME_TRIP_MIN_Y = "min_y";
        public static final String COL_NAME_TRIP_MAX_Z = "max_z";
        public static final String COL_NAME_TRIP_MIN_Z = "min_z";
        public static final String COL_NAME_TRIP_ECO_AVG = "eco_avg";
        public static final String COL_NAME_TRIP_DISTANCE = "distance";
        /**
         * Holds the 0/1 form of the trip's uploaded flag; it reads back as true only when the
         * stored value is 1.
         */
        public static final String COL_NAME_TRIP_UPLOADED = "uploaded";

        /**
         * The column order only fixes the table layout; the DAOs look columns up by name, so
         * reordering here does not change how they read rows.
         */
        public static final String SQL_CREATE_TRIP_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + COL_NAME_TRIP_ID + INTEGER_TYPE + " PRIMARY KEY AUTOINCREMENT " + COMMA_SEP
                + COL_NAME_TRIP_VEHICULE + " " + TEXT_TYPE + COMMA_SEP
                + COL_NAME_TRIP_DRIVER + " " + TEXT_TYPE + COMMA_SEP
                + COL_NAME_TRIP_START_DATE + " " + NUMERIC_TYPE + COMMA_SEP
                + COL_NAME_TRIP_END_DATE + " " + NUMERIC_TYPE + COMMA_SEP
                + COL_NAME_TRIP_TIME_STOPPED + " " + NUMERIC_TYPE + COMMA_SEP
                + COL_NAME_TRIP_MAX_X + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_MIN_X + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_MAX_Y + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_MIN_Y + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_MAX_Z + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_MIN_Z + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_ECO_AVG + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_UPLOADED + " " + INTEGER_TYPE + COMMA_SEP
                + COL_NAME_TRIP_DISTANCE + " " + REAL_TYPE +
                ")";

        /**
         * Used by the helper's rebuild, after which onCreate creates the table again.
         */
        public static final String SQL_DROP_TRIP_TABLE =
                "DROP TABLE " + TABLE_NAME + ";";
    }

    /**
     * One row per recorded sample of a trip.
     */
    public static abstract class TripDataDB implements BaseColumns {
        public static final String TABLE_NAME = "trip_data";

        /**
         * In this table "id" is the link to trip.id, while the row's own key is "id_pk"; updates
         * address rows by id_pk, and selects and deletes match on id.
         */
        public static final String COL_NAME_TRIP_DATA_ID_FK = "id";
        public static final String COL_NAME_TRIP_DATA_ID_AUTO = "id_pk";
        public static final String COL_NAME_TRIP_DATA_DATE = "date_location";
        public static final String COL_NAME_TRIP_DATA_LAT = "lat";
        public static final String COL_NAME_TRIP_DATA_LONG = "long";
        public static final String COL_NAME_TRIP_DATA_RPM = "rpm";
        public static final String COL_NAME_TRIP_DATA_SPEED = "speed";
        public static final String COL_NAME_TRIP_DATA_CONSO = "conso";
        public static final String COL_NAME_TRIP_DATA_EMISSION = "emission";
        public static final String COL_NAME_TRIP_DATA_UPLOADED = "uploaded";

        /**
         * The FOREIGN KEY clause ties id to trip.id; SQLite checks it only when foreign-key
         * support is switched on for the connection.
         */
        public static final String SQL_CREATE_TRIP_LOCATION_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + COL_NAME_TRIP_DATA_ID_AUTO + INTEGER_TYPE + " PRIMARY KEY AUTOINCREMENT " + COMMA_SEP
                + COL_NAME_TRIP_DATA_ID_FK + INTEGER_TYPE + COMMA_SEP
                + COL_NAME_TRIP_DATA_DATE + " " + NUMERIC_TYPE + COMMA_SEP
                + COL_NAME_TRIP_DATA_LAT + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_DATA_LONG + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_DATA_RPM + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_DATA_SPEED + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_DATA_CONSO + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_DATA_EMISSION + " " + REAL_TYPE + COMMA_SEP
                + COL_NAME_TRIP_DATA_UPLOADED + " " + INTEGER_TYPE + ", "
                + "FOREIGN KEY ("+ COL_NAME_TRIP_DATA_ID_FK +") REFERENCES " + TripDB.TABLE_NAME + " (" + TripDB.COL_NAME_TRIP_ID + ")" +
                ")";

        public static final String SQL_DROP_TRIP_LOCATION_TABLE =
                "DROP TABLE " + TABLE_NAME + ";";
    }
}
