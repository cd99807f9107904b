package com.cyrivo.saec.core.io.db;

import com.cyrivo.saec.core.trip.Trip;
import com.cyrivo.saec.core.trip.TripData;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func0;

/**
 * Observables over TripDao and TripDataDao. Each call does its work when it is subscribed, on the
 * scheduler the caller subscribes on, and reports any error through onError.
 */
public class RxDao {

    private static RxDao INSTANCE;

    private final TripDao tripDao = new TripDao();
    private final TripDataDao tripDataDao = new TripDataDao();

    public static synchronized RxDao getInstance() {
        if (INSTANCE == null)
            INSTANCE = new RxDao();
        return INSTANCE;
    }

    /**
     * Emits the new row id of the trip.
     */
    public Observable<Long> insertTrip(final Trip trip) {
        return fromCallable(new Callable<Long>() {
            @Override
            public Long call() {
                return tripDao.insert(trip);
            }
        });
    }

    public Observable<Boolean> updateTrip(final Trip trip) {
        return fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                tripDao.updateAll(trip);
                return true;
            }
        });
    }

    public Observable<Boolean> updateTripUploaded(final Trip trip) {
        return fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                tripDao.updateUploaded(trip);
                return true;
            }
        });
    }

    /**
     * Emits the inserted sample, its id set to the new row key.
     */
    public Observable<TripData> insertData(final TripData data, final long tripId) {
        return fromCallable(new Callable<TripData>() {
            @Override
            public TripData call() {
                return tripDataDao.insert(data, tripId);
            }
        });
    }

    /**
     * Emits each stored trip in turn.
     */
    public Observable<Trip> selectAll() {
        return Observable.defer(new Func0<Observable<Trip>>() {
            @Override
            public Observable<Trip> call() {
                return Observable.from(tripDao.select());
            }
        });
    }

    /**
     * Emits the samples of the trip, newest first.
     */
    public Observable<BlockingDeque<TripData>> selectDetails(final Trip trip) {
        return fromCallable(new Callable<BlockingDeque<TripData>>() {
            @Override
            public BlockingDeque<TripData> call() {
                return (BlockingDeque<TripData>) tripDataDao.select(trip.getId());
            }
        });
    }

    /**
     * Emits a finished trip not yet uploaded, with its samples, or nothing when there is none.
     */
    public Observable<Trip> selectUnuploadedTrip() {
        return Observable.defer(new Func0<Observable<Trip>>() {
            @Override
            public Observable<Trip> call() {
                Trip trip = tripDao.selectUnuploaded();
                if (trip == null)
                    return Observable.empty();
                trip.setDatas((BlockingDeque<TripData>) tripDataDao.select(trip.getId()));
                return Observable.just(trip);
            }
        });
    }

    private static <T> Observable<T> fromCallable(final Callable<T> work) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                try {
                    subscriber.onNext(work.call());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
