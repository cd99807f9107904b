/*
 * Relays accelerometer readings to java.util.Observer instances: startSensorUpdates registers this
 * object as the sensor listener, each event becomes a map handed to the observers, and
 * stopSensorUpdates unregisters it. Observers can be added or removed at any time, whether or not
 * updates are running.
 */
package com.cyrivo.saec.core.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cyrivo.saec.util.MyObservable;

import java.util.HashMap;
import java.util.Observer;

/**
 * Passes each accelerometer reading to its observers as a map of "x", "y" and "z".
 */
public class SensorProvider implements SensorEventListener {

    private final SensorManager sensorManager;
    private final MyObservable observable = new MyObservable(SensorProvider.class);

    public SensorProvider(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void registerObserver(Observer observer) {
        observable.addObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        observable.deleteObserver(observer);
    }

    public void startSensorUpdates() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopSensorUpdates() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A new map for every event, so an observer that keeps one does not see it overwritten by
        // the next reading.
        HashMap<String, Float> coordonates = new HashMap<String, Float>();
        // For TYPE_ACCELEROMETER, values holds the acceleration along the device's x, y and z axes
        // in m/s², gravity included.
        coordonates.put("x", event.values[0]);
        coordonates.put("y", event.values[1]);
        coordonates.put("z", event.values[2]);
        observable.notifyObservers(coordonates);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
