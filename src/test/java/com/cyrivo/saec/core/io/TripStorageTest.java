/*
 * Robolectric tests of trip storage against the app's SQLite database, opened on the Robolectric
 * application before each test and closed after it. One test writes, reads, updates and deletes a
 * trip and its sample straight through TripDao and TripDataDao. Another goes through RxDao to
 * check which trip counts as waiting for upload and in what order samples come back. The last
 * closes the database early and checks that the failure reaches the subscriber as onError.
 */
package com.cyrivo.saec.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.cyrivo.saec.core.io.db.RxDao;
import com.cyrivo.saec.core.io.db.TripDao;
import com.cyrivo.saec.core.io.db.TripDataDao;
import com.cyrivo.saec.core.io.db.TripDbHelper;
import com.cyrivo.saec.core.trip.Trip;
import com.cyrivo.saec.core.trip.TripData;

import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingDeque;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class TripStorageTest {

    private final TripDao trips = new TripDao();
    private final TripDataDao datas = new TripDataDao();

    @Before
    public void open() {
        TripDbHelper.setInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        TripDbHelper.closeDatabase();
    }

    @Test
    public void theDaosKeepAndGiveBackTripsAndSamples() {
        Trip trip = trip(new Date(1000L), new Date(9000L));
        trip.getX().setCoordonate(-0.7);
        trip.getZ().setCoordonate(9.8);
        trip.setVehiculeId("00:1D:A5:00:00:01");
        trips.insert(trip);
        TripData data = data(3000L, 48.5, 55);
        // The sample is keyed by the trip's id, which insert has set on the trip object just
        // above.
        datas.insert(data, trip.getId());

        Trip read = trips.select().get(0);
        assertEquals(trip.getId(), read.getId());
        assertEquals("00:1D:A5:00:00:01", read.getVehiculeId());
        assertEquals(9000L, read.getEnd().getTime());
        assertEquals(-0.7, read.getX().getMin(), 1e-9);
        assertEquals(9.8, read.getZ().getMax(), 1e-9);
        // 1200 is the distance that every trip built by the trip helper starts with.
        assertEquals(1200.0, read.getDistance(), 1e-9);
        TripData readData = datas.select(trip.getId()).peek();
        assertEquals(55, readData.getSpeed());
        assertEquals(48.5, readData.getLocation().getLatitude(), 1e-9);

        // updateAll writes the trip's fields again, so the new distance 2500 replaces the stored
        // 1200.
        trip.setDistance(2500);
        trips.updateAll(trip);
        readData.setUploaded(true);
        datas.updateUploaded(readData);
        assertEquals(2500.0, trips.select().get(0).getDistance(), 1e-9);
        assertTrue(datas.select(trip.getId()).peek().isUploaded());
        // Once its only sample is marked uploaded, the trip has no samples left waiting for
        // upload.
        assertTrue(datas.selectUnuploaded(trip.getId()).isEmpty());

        datas.deleteAll(trip.getId());
        trips.delete(trip);
        assertTrue(trips.select().isEmpty());
        assertTrue(datas.select(trip.getId()).isEmpty());
    }

    @Test
    public void rxDaoFindsOnlyFinishedTripsNotUploadedWithTheirSamplesNewestFirst() {
        // Three trips, one per case: running has no end date, uploaded is flagged, and only
        // finished is both ended and not yet uploaded.
        Trip running = trip(new Date(1000L), null);
        Trip uploaded = trip(new Date(2000L), new Date(3000L));
        uploaded.setUploaded(true);
        Trip finished = trip(new Date(4000L), new Date(5000L));
        for (Trip trip : new Trip[]{running, uploaded, finished})
            single(RxDao.getInstance().insertTrip(trip));
        single(RxDao.getInstance().insertData(data(4100L, 48.1, 10), finished.getId()));
        single(RxDao.getInstance().insertData(data(4200L, 48.2, 20), finished.getId()));

        Trip found = single(RxDao.getInstance().selectUnuploadedTrip());
        assertEquals(finished.getId(), found.getId());
        // Samples come back newest first: the one with time 4200 and speed 20 leads, though it was
        // inserted second.
        assertEquals(20, found.getDatas().peekFirst().getSpeed());
        BlockingDeque<TripData> details = single(RxDao.getInstance().selectDetails(finished));
        assertEquals(4200L, details.peekFirst().getLocation().getTime());
        // selectAll emits each trip on its own, so toList gathers all three, the running and the
        // uploaded ones included.
        assertEquals(3, RxDao.getInstance().selectAll().toList().toBlocking().single().size());

        found.setUploaded(true);
        single(RxDao.getInstance().updateTripUploaded(found));
        TestSubscriber<Trip> none = new TestSubscriber<Trip>();
        RxDao.getInstance().selectUnuploadedTrip().subscribe(none);
        // With every ended trip now uploaded, the observable completes without emitting anything,
        // rather than emitting null.
        none.assertTerminalEvent();
        assertTrue(none.getOnNextEvents().isEmpty());
    }

    @Test
    public void withTheDatabaseClosedTheErrorReachesTheSubscriber() {
        // The database is closed before any call; the @After step then closes it once more.
        TripDbHelper.closeDatabase();
        TestSubscriber<Trip> subscriber = new TestSubscriber<Trip>();
        RxDao.getInstance().selectAll().subscribe(subscriber);
        // The exception raised inside the deferred select reaches the subscriber as onError
        // instead of being thrown out of subscribe.
        assertFalse(subscriber.getOnErrorEvents().isEmpty());
        // Called directly on a closed database, the DAO gives null rather than throwing.
        assertNull(trips.select());
    }

    private static <T> T single(rx.Observable<T> observable) {
        List<T> values = observable.toList().toBlocking().single();
        // Insists on exactly one value, so an observable that emits none or several fails here
        // rather than at a later assertion.
        assertEquals(1, values.size());
        return values.get(0);
    }

    private static Trip trip(Date start, Date end) {
        Trip trip = new Trip();
        trip.setStart(start);
        trip.setEnd(end);
        trip.setDistance(1200);
        return trip;
    }

    private static TripData data(long time, double latitude, int speed) {
        TripData data = new TripData();
        // Only time and latitude are filled in, the two values the tests read back.
        Location location = new Location("");
        location.setTime(time);
        location.setLatitude(latitude);
        data.setLocation(location);
        data.setSpeed(speed);
        return data;
    }
}
