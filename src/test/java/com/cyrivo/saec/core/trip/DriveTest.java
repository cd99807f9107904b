/*
 * Runs the app end to end against an Elm327Dongle fed with CSV rows. It checks that a trip starts
 * when the engine turns, records speed, consumption, emission, position and acceleration, and ends
 * when the engine idles or the Bluetooth link drops. Each row holds rpm, speed, MAF, load,
 * latitude, longitude and three acceleration values; IDLE has zero rpm and speed. start launches
 * the app with the given paired devices and opens the tabs, which quit closes after each test. The
 * last test runs EcoWidgetObdCommand alone over piped streams to check how the MPG setting scales
 * consumption.
 */
package com.cyrivo.saec.core.trip;

import static com.cyrivo.saec.AppLauncher.DONGLE_ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cyrivo.saec.AppLauncher;
import com.cyrivo.saec.R;
import com.cyrivo.saec.core.io.db.TripDao;
import com.cyrivo.saec.core.io.db.TripDataDao;
import com.cyrivo.saec.core.obd.command.EcoWidgetObdCommand;
import com.cyrivo.saec.core.obd.io.ObdConnector;
import com.cyrivo.saec.ui.SettingsActivity;
import com.cyrivo.saec.ui.tabs.TabsActivity;
import com.cyrivo.saec.util.Constants;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.Elm327Dongle;

/**
 * Trips recorded from the app's start with the stand-in dongle, GPS and accelerometer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.ShadowPairedDevice.class)
public class DriveTest {

    /**
     * A row with zero rpm and speed at the first fix; it comes before the driving rows and, played
     * twice after them, ends the trip.
     */
    private static final String IDLE = "0,0,0,0,48.85800,2.29450,0,0,9.8\n";
    /** 50 km/h, MAF 15 g/s, load 50 %, a fix 14 m further north each row, 0.6 g forward */
    private static final String[] DRIVING = {"2000,50,15,50,48.85800,2.29450,0.6,-0.4,9.8\n",
            "2000,50,15,50,48.85813,2.29450,0.6,-0.4,9.8\n", "2000,50,15,50,48.85826,2.29450,0.6,-0.4,9.8\n",
            "2000,50,15,50,48.85839,2.29450,0.6,-0.4,9.8\n", "2000,50,15,50,48.85852,2.29450,0.6,-0.4,9.8\n",
            "2000,50,15,50,48.85865,2.29450,0.6,-0.4,9.8\n"};

    private ActivityController<TabsActivity> tabs;

    @After
    public void quit() {
        if (tabs != null)
            AppLauncher.quit(tabs);
    }

    private void start(String... devices) throws Exception {
        // Empty settings, so defaults apply; devices lists the paired Bluetooth addresses the app
        // may connect to.
        tabs = AppLauncher.openTabs(AppLauncher.launch(RuntimeEnvironment.getApplication(), new Properties(), devices));
    }

    private void play(String rows) throws Exception {
        // Feeds the rows to the running app through AppLauncher.
        AppLauncher.play(tabs.get(), new StringReader(rows), 600);
    }

    @Test
    public void aDriveIsRecordedWithTheDongleValuesAndEndsWhenTheEngineStops() throws Exception {
        start(DONGLE_ADDRESS);
        assertEquals("bluetooth_connection_green", AppLauncher.menuIcons(tabs.get()).get(1));
        // IDLE then the first two driving rows. Every DRIVING row has the same length, so twice
        // the first row's length cuts exactly after the second row; the next play sends the
        // remaining four.
        play(IDLE + String.join("", DRIVING).substring(0, DRIVING[0].length() * 2));

        // live: the list tab is gone and the live page shows the trip
        assertEquals(1, tabs.get().getActionBar().getTabCount());
        // The start date no longer shows the waiting text.
        assertNotEquals(tabs.get().getString(R.string.header_time_wait), text(R.id.StartDateTextView));
        // While live the pager refuses a touch, so the user cannot swipe away from the live page.
        assertFalse(tabs.get().findViewById(R.id.pager).onTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0)));
        play(String.join("", DRIVING).substring(DRIVING[0].length() * 2));
        assertEquals("location_green", AppLauncher.menuIcons(tabs.get()).get(0));
        // Idle rows after driving end the trip: the list tab comes back and the header waits
        // again.
        play(IDLE + IDLE);

        assertEquals(2, tabs.get().getActionBar().getTabCount());
        assertEquals(tabs.get().getString(R.string.header_time_wait), text(R.id.StartDateTextView));
        List<Trip> trips = new TripDao().select();
        assertEquals(1, trips.size());
        Trip trip = trips.get(0);
        // The trip's vehicle id is the dongle's Bluetooth address.
        assertEquals(DONGLE_ADDRESS, trip.getVehiculeId());
        assertTrue(trip.getEnd().getTime() > trip.getStart().getTime());
        // the fixes are 14.5 m apart; samples are taken one eco reply in three
        assertTrue(trip.getDistance() > 10 && trip.getDistance() < 80);
        // Every driving row has X 0.6 and Y -0.4, so these are also the extremes.
        assertEquals(0.6, trip.getX().getMax(), 1e-6);
        assertEquals(-0.4, trip.getY().getMin(), 1e-6);

        // The samples are read back from the database; select's result is cast to the deque type
        // setDatas takes.
        trip.setDatas((java.util.concurrent.BlockingDeque<TripData>) new TripDataDao().select(trip.getId()));
        assertFalse(trip.getDatas().isEmpty());
        // All driving rows carry the same values, so every stored sample must match them.
        for (TripData data : trip.getDatas()) {
            assertEquals(50, data.getSpeed());
            assertEquals(2000, data.getRpm());
            // 832 / (45 / 15 * 50) L/100km and 2.64 / (50 / (15 * 0.138 * 1.25)) * 1000 g/km
            assertEquals(5.5, data.getConso(), 1e-9);
            assertEquals(136.6, data.getEmission(), 1e-9);
            assertEquals(48.858, data.getLocation().getLatitude(), 0.001);
        }
    }

    @Test
    public void aSilentPairedDeviceIsPassedOverForTheDongle() throws Exception {
        // The first paired device never answers, and the app moves on and connects to the dongle.
        start("00:11:22:33:44:55", DONGLE_ADDRESS);
        AppLauncher.pass(3000, 300);
        assertEquals(Constants.STATE_OBD_CONNECTED, ObdConnector.getInstance().getState());
        assertEquals("bluetooth_connection_green", AppLauncher.menuIcons(tabs.get()).get(1));
    }

    @Test
    public void aLostLinkEndsTheTripAndBluetoothComingBackReconnects() throws Exception {
        start(DONGLE_ADDRESS);
        // Two driving rows are enough to open a trip.
        play(IDLE + DRIVING[0] + DRIVING[1]);
        // the app started again while live keeps the link and the trip
        AppLauncher.startAgain(LiveService.class);
        AppLauncher.pass(0, 10);
        // An end time of 0 means the trip is still open.
        assertEquals(0, new TripDao().select().get(0).getEnd().getTime());
        // Dropping the link from the connector side ends the trip: the list tab returns, an end
        // time is set and the Bluetooth icon turns red.
        ObdConnector.getInstance().disconnect();
        AppLauncher.pass(0, 10);
        assertEquals(2, tabs.get().getActionBar().getTabCount());
        assertTrue(new TripDao().select().get(0).getEnd().getTime() > 0);
        assertEquals("bluetooth_connection_red", AppLauncher.menuIcons(tabs.get()).get(1));

        // The adapter is turned off, then back on through AppLauncher; the app has to reconnect by
        // itself.
        BluetoothAdapter.getDefaultAdapter().disable();
        AppLauncher.switchBluetoothOn(RuntimeEnvironment.getApplication());
        AppLauncher.pass(0, 300);
        assertEquals(Constants.STATE_OBD_CONNECTED, ObdConnector.getInstance().getState());
        assertEquals("bluetooth_adapter_green", AppLauncher.menuIcons(tabs.get()).get(2));
        // the engine still runs on the new link: a new trip starts
        play(DRIVING[2]);
        assertEquals(1, tabs.get().getActionBar().getTabCount());
        // The trip ended by the lost link plus the new one.
        assertEquals(2, new TripDao().select().size());
    }

    @Test
    public void theMpgConstantFromTheSettingsSetsTheLowSpeedConsumption() throws Exception {
        // 15 g/s / 5 / 10 / 832 * 3600 L/100km at 5 km/h
        assertEquals(1.298, lowSpeedConso("10"), 1e-3);
        // A larger constant gives a lower consumption at the same MAF and speed.
        assertTrue(lowSpeedConso("10") > lowSpeedConso("14.5"));
    }

    /** The eco-widget command run on the dongle at 5 km/h, MAF 15 g/s, with the MPG constant set. */
    private static double lowSpeedConso(String constMpg) throws Exception {
        Properties settings = new Properties();
        settings.setProperty(SettingsActivity.ECOWIDGET_CONV_KEY, constMpg);
        AppLauncher.writeSettings(RuntimeEnvironment.getApplication(), settings);
        Elm327Dongle dongle = new Elm327Dongle();
        dongle.setValues(800, 5, 15, 30);
        // Two pipes link command and dongle: the command writes requests into one, which the
        // dongle reads, and the dongle writes replies into the other, which the command reads.
        PipedOutputStream requests = new PipedOutputStream();
        PipedOutputStream replies = new PipedOutputStream();
        PipedInputStream repliesIn = new PipedInputStream(replies);
        // The dongle is attached before run so it answers the requests the command sends.
        dongle.attach(new PipedInputStream(requests), replies);
        EcoWidgetObdCommand command = new EcoWidgetObdCommand(RuntimeEnvironment.getApplication());
        command.run(repliesIn, requests);
        // Closing the request pipe lets the dongle's reading side see the end of the stream.
        requests.close();
        return command.getConso();
    }

    private String text(int id) {
        return ((TextView) tabs.get().findViewById(id)).getText().toString();
    }
}
