/*
 * Records one live trip. start() creates a SensorProvider that this class observes for x/y/z
 * values, stamps the start date, inserts the trip through RxDao, binds LocationService and creates
 * the first EcoWidget window. Each addTripData() call pulls the bound service's last location into
 * the running distance, stamps the data with that position, re-evaluates the eco window and
 * inserts the data. stop() stops the sensors, stamps the end date, updates the trip row and
 * unbinds. The Rx observers write results to the static instance, which is the most recently
 * constructed TripLive.
 */
package com.cyrivo.saec.core.trip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.cyrivo.saec.core.io.db.RxDao;
import com.cyrivo.saec.core.provider.LocationService;
import com.cyrivo.saec.core.provider.SensorProvider;
import com.cyrivo.saec.util.MyObservable;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import rx.schedulers.Schedulers;

public class TripLive extends Trip implements Observer {

    private String TAG = TripLive.class.getName();

    //  Firsts locations
    private Location firstLocation;
    /**
     * Last accepted fix; each new fix's distance is measured from it, and addTripData copies its
     * coordinates into the data.
     */
    private Location previousLocation;

    //  Eco value
    EcoWidget ewConso;
    /**
     * Snapshot of the last window that passed 1000 m; its value is compared with the next
     * consumption to set the eco average.
     */
    EcoWidget previousECConso;

    //  Services locaux
    private SensorProvider sensorProvider;
    private LocationService locationService;

    //  Static property
    private static TripLive instance;
    private Context context;


    /**
     * Set true only in onServiceConnected and false on disconnect; it guards both the location
     * reads and the unbind.
     */
    private boolean locationServiceBound;

    /**
     * Registers this object as the static instance that every Rx observer below writes its results
     * to.
     */
    public TripLive(){
        super();
        TripLive.instance = this;
    }
    public EcoWidget getEwConso() {
        // The pattern prints at most one decimal, e.g. 12.34 prints as "12.3"; nothing is printed
        // when the widget is null.
        DecimalFormat df = new DecimalFormat("########.#");
        if (ewConso != null)
            System.out.println(df.format(ewConso.getValue()));
        return ewConso;
    }
    public EcoWidget getPreviousECConso() {
        DecimalFormat df = new DecimalFormat("########.#");
        if (previousECConso != null)
            System.out.println(df.format(previousECConso.getValue()));
        return previousECConso;
    }


    public void start(Context myContext) {
        /*  ---------------------------------
        *  -     TRIP CREATE
        */

        context = myContext;

        // Sensor callbacks arrive through update(), which copies x/y/z into the trip.
        sensorProvider = new SensorProvider(context);
        sensorProvider.registerObserver(this);
        sensorProvider.startSensorUpdates();

        super.setStart(new Date());

        // Schedulers.immediate() subscribes on the calling thread; obsTripInsert stores the
        // generated id that later data inserts pass to insertData.
        RxDao.getInstance()
                .insertTrip(this)
                .subscribeOn(Schedulers.immediate())
                .subscribe(this.obsTripInsert);

        //  Bind location service to location
        Intent intentLocation = new Intent(context, LocationService.class);
        // Binding is asynchronous, so until onServiceConnected runs, addTripData reads no
        // location.
        context.bindService(intentLocation, locationServiceConnection, Context.BIND_AUTO_CREATE);

        // addTripData and updateLocation dereference ewConso, so both need start() to have run
        // first.
        this.ewConso = new EcoWidget();
    }

    public void stop(){

        Log.d(TAG, "Trip stopped");

        if (sensorProvider != null) {
            sensorProvider.stopSensorUpdates();
            sensorProvider.unregisterObserver(this);
        }

        // The end date is set before the update so the stored row carries it.
        super.setEnd(new Date());

        RxDao.getInstance()
                .updateTrip(this)
                .subscribeOn(Schedulers.immediate())
                .subscribe(this.obsTripUpdate);

        // Unbinding only when bound; any exception is logged and ignored.
        try {
            if (locationServiceBound)
                context.unbindService(locationServiceConnection);
        }catch (Exception e){
            Log.d(TAG, e.getMessage());
        }
    }

    rx.Observer obsTripInsert = new rx.Observer<Long>(){

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
        }

        @Override
        public void onNext(Long aLong) {
            Log.d(TAG, "Complete trip insert !");
            // Stores the generated row id on the live trip.
            TripLive.instance.setId(aLong);
        }
    };

    rx.Observer obsTripUpdate = new rx.Observer<Boolean>(){

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
        }

        @Override
        public void onNext(Boolean aLong) {
            Log.d(TAG, (aLong) ?
                    "Complete trip update !" :
                    "Wrong trip update !");
        }
    };

    rx.Observer obsDataInsert = new rx.Observer<TripData>(){

        @Override
        public void onCompleted()     {
        }

        @Override
        public void onError(Throwable e) {
            Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
        }

        @Override
        public void onNext(TripData data) {
            Log.d(TAG, "Complete data insert !");
            // Only data whose insert succeeded is added to the trip's in-memory list.
            TripLive.instance.getDatas().add(data);
        }
    };

    rx.Observer obsDataUpdate = new rx.Observer<Boolean>(){

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
        }

        @Override
        public void onNext(Boolean aLong) {
            Log.d(TAG, "Complete data update !");
        }
    };


    /**
     * A null fix is ignored. Distance is added only when a previous fix exists and is not at
     * exactly (0, 0): a previous fix at (0, 0) adds nothing, while one at (45.0, 0) counts. The
     * step distance goes both to the trip total and to the current eco window.
     */
    public void updateLocation(Location location) {
        if (location != null) {
            if (firstLocation == null) {
                firstLocation = location;
            }
            if (previousLocation != null &&
                    (!(previousLocation.getLatitude() == 0D) || !(previousLocation.getLongitude() == 0D))) {
                super.setDistance(super.getDistance() +
                        previousLocation.distanceTo(location));
                ewConso.setDistance(previousLocation.distanceTo(location));
            }

            Log.d(TAG, String.format("Update location : Lat. %s # Long. %s",
                    location.getLatitude(),
                    location.getLongitude()));

            // Every non-null fix becomes the previous one, including one at (0, 0).
            previousLocation = location;
        }
    }

    public void addTimeStoppedElasped(long elasped) {
        super.setTimeStoppedElasped(super.getTimeStoppedElasped() + elasped);
    }

    public void addTripData(TripData data) {
        // Refreshes the position from the service before stamping the data.
        if (locationService != null && locationServiceBound)
            updateLocation(locationService.getLastLocation());

        if (previousLocation != null) {
            // Only latitude, longitude and the current time are copied into the data's location.
            Location loc = new Location("");
            loc.setTime(new Date().getTime());
            loc.setLatitude(previousLocation.getLatitude());
            loc.setLongitude(previousLocation.getLongitude());
            data.setLocation(loc);
        }

        this.calculateEcoWidget(super.getAvgConsumption());

        RxDao.getInstance()
                .insertData(data, super.getId())
                .subscribeOn(Schedulers.immediate())
                .subscribe(this.obsDataInsert);
    }

    /** Calcul d'EcoWidget tous les 1000m */
    private void calculateEcoWidget(double odbConso) {
        // Once the window passes 1000 m, the eco average becomes -0.1 if the last window used less
        // than now and 0.1 otherwise. For example, a last window of 6.0 against 6.5 gives -0.1,
        // and against 5.5 or 6.0 it gives 0.1. The first window only takes a snapshot. The window
        // is then reset. Below 1000 m, the value just follows the average consumption.
        if (ewConso.getDistance() > 1000) {
            if (previousECConso != null){
                super.setEcoAvg( (previousECConso.getValue() < odbConso) ? -0.1 : 0.1 );
            }
            previousECConso = new EcoWidget(ewConso.getDistance(), odbConso);
            ewConso = new EcoWidget();
        } else {
            ewConso.setValue(super.getAvgConsumption());
        }
    }

    @Override
    public void update(Observable obs, Object data) {

        // Every observable passed in must be a MyObservable; only those whose parent is
        // SensorProvider are handled.
        MyObservable observable = (MyObservable) obs;

        if (observable.getParent().equals(SensorProvider.class)) {
            // The data is expected to map the keys "x", "y" and "z" to axis values.
            HashMap<String, Float> coordonates = (HashMap<String, Float>) data;

            super.getX().setCoordonate(coordonates.get("x"));
            super.getY().setCoordonate(coordonates.get("y"));
            super.getZ().setCoordonate(coordonates.get("z"));
        }
    }


    private ServiceConnection locationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocationService, cast the IBinder and get LocationService instance
            LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) service;
            // The bound LocationService instance is what addTripData reads the last location from.
            locationService = binder.getService();
            locationServiceBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect the flag is cleared, so stop() will not unbind a second time.
            if (locationServiceBound)
                context.unbindService(locationServiceConnection);

            locationServiceBound = false;
        }
    };
}
