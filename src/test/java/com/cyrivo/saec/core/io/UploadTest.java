/*
 * Checks trip upload against a local UploadServer: a finished trip is posted with its samples and
 * marked uploaded, nothing is posted when the upload setting is off, and a server error or a
 * stopped server leaves the trip unmarked. Each test gets a fresh server from startServer, and
 * stop closes the tabs opened by run, if any, before stopping the server. run drives the whole app
 * through AppLauncher with simulated time. The failure test calls RxUploader directly and checks
 * what its Observable delivers.
 */
package com.cyrivo.saec.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.cyrivo.saec.AppLauncher;
import com.cyrivo.saec.core.io.db.TripDao;
import com.cyrivo.saec.core.io.db.TripDataDao;
import com.cyrivo.saec.core.io.net.RxUploader;
import com.cyrivo.saec.core.io.net.UploaderService;
import com.cyrivo.saec.core.trip.Trip;
import com.cyrivo.saec.core.trip.TripData;
import com.cyrivo.saec.ui.SettingsActivity;
import com.cyrivo.saec.ui.SplashscreenActivity;
import com.cyrivo.saec.ui.tabs.TabsActivity;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rx.observers.TestSubscriber;
import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.ShadowPairedDevice.class)
public class UploadTest {

    private UploadServer server;
    /**
     * Only run sets this; it stays null in the failure test, which is why stop checks it before
     * quitting.
     */
    private ActivityController<TabsActivity> tabs;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port; its URL is then written into the app settings
        // so uploads reach it.
        server = new UploadServer(0);
    }

    @After
    public void stop() {
        if (tabs != null)
            AppLauncher.quit(tabs);
        server.stop();
    }

    /**
     * Starts the app with the given upload switch, stores a finished and an unfinished trip, lets
     * 31 s pass, and gives a running upload up to 5 s more to end.
     */
    private List<Trip> run(boolean upload) throws Exception {
        // Passed to launch: the server URL, the upload switch as "true" or "false", and a driver
        // name the first test expects back in the saec_driver field.
        Properties settings = new Properties();
        settings.setProperty(SettingsActivity.UPLOAD_URL_KEY, server.getUrl());
        settings.setProperty(SettingsActivity.UPLOAD_ENABLE_KEY, String.valueOf(upload));
        settings.setProperty(SettingsActivity.GENERAL_DRIVER_KEY, "Marie");
        SplashscreenActivity splash = AppLauncher.launch(RuntimeEnvironment.getApplication(), settings);
        // The finished trip is stored first and the test reads it back as the first trip; its
        // start of 1000000 ms comes back as the session field. The second trip gets the current
        // time and no end, so it stays unfinished.
        store(new Date(1000000L));
        store(null);
        tabs = AppLauncher.openTabs(splash);
        // the app started again while the uploader runs
        AppLauncher.startAgain(UploaderService.class);
        AppLauncher.pass(31000, 1500);
        // Polls only when uploading is on, and stops as soon as the first trip is marked uploaded.
        for (int i = 0; i < 50 && upload && !new TripDao().select().get(0).isUploaded(); i++)
            AppLauncher.pass(0, 100);
        // Read back from the database, so the upload flag is the one the uploader saved.
        return new TripDao().select();
    }

    @Test
    public void aFinishedTripIsPostedWithItsSamplesAndMarkedUploaded() throws Exception {
        List<Trip> trips = run(true);
        // Exactly one POST, so the unfinished trip was not sent.
        assertEquals(1, server.getReceived().size());
        JSONObject json = new JSONObject(server.getReceived().get(0));
        assertEquals("1000000", json.getString("session"));
        assertEquals("Marie", json.getString("saec_driver"));
        assertEquals(2, json.getJSONArray("datas").length());
        assertEquals("48.1", json.getJSONArray("datas").getJSONObject(0).getString("saec_gps_lat"));
        // Index 0 is the finished trip and index 1 the one without an end.
        assertTrue(trips.get(0).isUploaded());
        assertFalse(trips.get(1).isUploaded());
    }

    @Test
    public void nothingIsSentWithUploadSwitchedOff() throws Exception {
        List<Trip> trips = run(false);
        assertTrue(server.getReceived().isEmpty());
        assertFalse(trips.get(0).isUploaded());
    }

    @Test
    public void aFailingOrUnreachableServerLeavesTheTripNotUploaded() throws Exception {
        Properties settings = new Properties();
        settings.setProperty(SettingsActivity.UPLOAD_URL_KEY, server.getUrl());
        settings.setProperty(SettingsActivity.UPLOAD_ENABLE_KEY, "true");
        // The app is never launched here; only the settings are written, and the uploader reads
        // the URL and switch from them.
        AppLauncher.writeSettings(RuntimeEnvironment.getApplication(), settings);
        Trip trip = new Trip();
        trip.setStart(new Date(1000000L));
        trip.setEnd(new Date(2000000L));
        server.setStatus(500);
        assertNotUploaded(trip);
        // The request with the 500 reply did reach the server, yet the trip was not marked.
        assertEquals(1, server.getReceived().size());
        // With the server stopped, the second attempt cannot connect, which covers the unreachable
        // case.
        server.stop();
        assertNotUploaded(trip);
    }

    /**
     * A failed upload must not surface as onError: the subscriber sees no error and no trip, and
     * the trip's uploaded flag stays false.
     */
    private static void assertNotUploaded(Trip trip) {
        TestSubscriber<Trip> subscriber = new TestSubscriber<Trip>();
        new RxUploader(RuntimeEnvironment.getApplication()).uploadTrip(trip).subscribe(subscriber);
        subscriber.assertNoErrors();
        subscriber.assertReceivedOnNext(java.util.Collections.<Trip>emptyList());
        assertFalse(trip.isUploaded());
    }

    /**
     * Stores a trip with two samples 1 ms apart at latitudes 48.0 and 48.1. A null start means the
     * current time and no end, i.e. an unfinished trip.
     */
    private static void store(Date start) {
        Trip trip = new Trip();
        trip.setStart(start == null ? new Date() : start);
        // The trip is inserted before its samples, since they are stored under trip.getId().
        new TripDao().insert(trip);
        for (int i = 0; i < 2; i++) {
            TripData data = new TripData();
            Location location = new Location("");
            location.setTime(trip.getStart().getTime() + i);
            location.setLatitude(48.0 + 0.1 * i);
            location.setLongitude(2.0);
            data.setLocation(location);
            new TripDataDao().insert(data, trip.getId());
        }
        // as in the app, the trip ends after its samples are stored, so the uploader never sees it
        // finished without them
        if (start != null) {
            // The end is set 600000 ms (10 min) after the start.
            trip.setEnd(new Date(start.getTime() + 600000L));
            new TripDao().updateAll(trip);
        }
    }
}
