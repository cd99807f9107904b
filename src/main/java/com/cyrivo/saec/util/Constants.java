/*
 * Integer codes and numeric settings shared across the app, grouped by subsystem: message codes
 * for toasts, trips, Bluetooth, GPS, sensors and OBD, OBD connection states, axis labels, two
 * double values keyed by fuel type, and default location-update thresholds. As constant interface
 * fields they are inlined into each class that reads them, so changing a value means recompiling
 * those classes.
 */
package com.cyrivo.saec.util;

public interface Constants {

    /**
     * Every int code in this interface is distinct, and each group keeps to its own hundreds (1xx
     * Bluetooth, 2xx GPS, 3xx sensor, 4xx OBD, 5xx trip), so all of them can share one switch
     * without clashing case labels.
     */
    public final static int MESSAGE_TOAST = 1;
    public final static String AXIS_X = "X";
    public final static String AXIS_Y = "Y";
    public final static String AXIS_Z = "Z";
    public final static double DIESEL = 14.6;
    public final static double GASOLINE = 14.7;

    // DEFAULT GPS LOCATION UPDATE IN SECOND AND METER
    public final static int INT_DEFAULT_PERIOD_LOCATION_UPDATE = 4;
    public final static int INT_DEFAULT_METER_LOCATION_UPDATE = 10;

    //TRIP VAL
    public final static int MESSAGE_TRIP_ON = 501;
    public final static int MESSAGE_TRIP_OFF = 502;
    public final static int MESSAGE_TRIPS_LOADED = 503;

    /**
     * Stands outside the 5xx trip block; it only has to differ from every other code.
     */
    public final static int MESSAGE_UPDATE_TRIPS = 666;

    //BLUETOOTH
    public final static int MESSAGE_BT_STATE_OFF = 106;
    public final static int MESSAGE_BT_STATE_ON = 105;
    public final static int MESSAGE_BT_CONNECTING = 101;
    public final static int MESSAGE_BT_CONNECTED = 102;
    public final static int MESSAGE_BT_DISCONNECTING = 103;
    public final static int MESSAGE_BT_DISCONNECTED = 104;
    public final static int MESSAGE_BT_DEVICE_NAME = 107;

    // LOCATION GPS VAL
    public final static int MESSAGE_GPS_STATE_ON = 203;
    public final static int MESSAGE_GPS_STATE_OFF = 204;
    public final static int MESSAGE_GPS_STATE_UPDATING_ENABLED = 201;
    public final static int MESSAGE_GPS_STATE_UPDATING_DISABLED = 202;

    // SENSOR VAL
    public final static int MESSAGE_SENSOR_STATE_ON = 303;
    public final static int MESSAGE_SENSOR_STATE_OFF = 304;
    public final static int MESSAGE_SENSOR_STATE_UPDATING_ENABLED = 301;
    public final static int MESSAGE_SENSOR_STATE_UPDATING_DISABLED = 302;

    // OBD VAL
    public final static int MESSAGE_ODB_WRITE = 403;
    public final static int MESSAGE_OBD_READ = 402;
    public final static int MESSAGE_OBD_STATE_CHANGE = 401;
    public final static int MESSAGE_OBD_CONNECTED = 404;
    public final static int MESSAGE_OBD_DISCONNECTED = 405;
    /**
     * These are states, not messages: they share the 4xx block with the OBD messages but use 497
     * to 499, clear of 401 to 405.
     */
    public final static int STATE_OBD_NONE = 497;
    public final static int STATE_OBD_CONNECTING = 498;
    public final static int STATE_OBD_CONNECTED = 499;

}
