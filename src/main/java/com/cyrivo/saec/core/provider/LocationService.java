/*
 * Bound service that asks the location manager for GPS fixes when it is created and keeps the
 * newest one for whoever holds its binder. getLastLocation returns null until the first fix
 * arrives. Intents get no work of their own, and stopService ends both the updates and the
 * service.
 */
package com.cyrivo.saec.core.provider;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.cyrivo.saec.util.Constants;

/**
 * Listens to the GPS and keeps its last fix.
 */
public class LocationService extends AbstractService implements LocationListener {

    private final IBinder _binder = new LocationServiceBinder();
    private LocationManager locationManager;
    private Location lastLocation;

    public LocationService() {
        super(LocationService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The period constant is multiplied by 1000 into the milliseconds that
        // requestLocationUpdates takes, so a value of 5 asks for fixes no more often than every
        // 5000 ms.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                Constants.INT_DEFAULT_PERIOD_LOCATION_UPDATE * 1000L,
                Constants.INT_DEFAULT_METER_LOCATION_UPDATE, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service if its process is killed, rather than
        // leave it stopped.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets the same binder, whose getService hands back this very instance,
        // which only clients in the same process can use.
        return _binder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void stopService() {
        locationManager.removeUpdates(this);
        stopSelf();
    }

    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }
}
