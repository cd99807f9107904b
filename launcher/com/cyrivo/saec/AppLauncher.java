package com.cyrivo.saec;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrivo.saec.core.trip.Trip;
import com.cyrivo.saec.ui.SettingsActivity;
import com.cyrivo.saec.ui.SplashscreenActivity;
import com.cyrivo.saec.ui.tabs.TabsActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSensor;

import standin.Elm327Dongle;

/**
 * Starts the app under Robolectric, its host here, and does the host's part that Robolectric
 * leaves out: the install-time permissions, a paired ELM327 stand-in, Bluetooth and GPS switched
 * on, the services that the app starts and binds, the activity that the splash opens, and a drive
 * played through the dongle, the location manager and the accelerometer.
 * Run: mvn test -Dtest=AppLauncher -Ddrive=launcher/drive.csv [-D&lt;setting key&gt;=value ...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.ShadowPairedDevice.class)
public class AppLauncher {

    public static final String DONGLE_ADDRESS = "00:1D:A5:00:00:01";
    /** The dongle that answers on DONGLE_ADDRESS. */
    public static final Elm327Dongle DONGLE = new Elm327Dongle();

    private static final String[] SETTINGS = {SettingsActivity.GENERAL_DRIVER_KEY,
            SettingsActivity.GENERAL_PASSWORD_KEY, SettingsActivity.UPLOAD_URL_KEY,
            SettingsActivity.UPLOAD_ENABLE_KEY, SettingsActivity.ECOWIDGET_CONV_KEY,
            SettingsActivity.ECOWIDGET_EMISSION_KEY};

    /** The services that the last launch created, by class, as Android keeps each one running. */
    private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES =
            new HashMap<Class<?>, ServiceController<? extends Service>>();

    @Test
    public void run() throws Exception {
        SplashscreenActivity splash = launch(RuntimeEnvironment.getApplication(), System.getProperties(), DONGLE_ADDRESS);
        ActivityController<TabsActivity> tabs = openTabs(splash);
        System.out.println(report(tabs.get()));
        try (Reader drive = new FileReader(System.getProperty("drive", "launcher/drive.csv"))) {
            play(tabs.get(), drive, Long.getLong("rowMillis", 1000));
        }
        // lets a running upload end
        pass(5000, 5000);
        System.out.println(report(tabs.get()));
        quit(tabs);
    }

    /**
     * Sets the phone up (permissions, GPS, accelerometer, the paired devices, Bluetooth on, the
     * settings found among properties), launches the splash screen and creates the services that
     * it starts.
     */
    public static SplashscreenActivity launch(Application app, Properties settings, String... devices) throws Exception {
        installDevice(app);
        for (String address : devices)
            pair(address);
        switchBluetoothOn(app);
        writeSettings(app, settings);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        ShadowApplication shadowApp = shadowOf(app);
        SERVICES.clear();
        for (int started = 0; started < 3; ) {
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                pass(0, 10);
                continue;
            }
            ServiceController<? extends Service> controller = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1);
            Service service = controller.get();
            SERVICES.put(service.getClass(), controller);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.onBind(intent));
            started++;
        }
        return splash;
    }

    /** A start command to the running service of that class, as when the app starts it again. */
    public static void startAgain(Class<? extends Service> type) {
        SERVICES.get(type).startCommand(0, 2);
    }

    /** Lets the splash delay pass and opens the TabsActivity that the splash starts. */
    public static ActivityController<TabsActivity> openTabs(SplashscreenActivity splash) {
        pass(4000, 400);
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class, next).setup();
        pass(1000, 500);
        return tabs;
    }

    /**
     * As Android does at install for this target: the manifest's permissions are granted; the
     * phone has GPS and an accelerometer.
     */
    public static void installDevice(Application app) throws Exception {
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Pairs a device; only DONGLE_ADDRESS answers as an OBD-II dongle. */
    public static BluetoothDevice pair(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(address.equals(DONGLE_ADDRESS) ? "OBDII" : "Phone");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** Switches the adapter on and broadcasts the change, as Android does. */
    public static void switchBluetoothOn(Context app) {
        BluetoothAdapter.getDefaultAdapter().enable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }

    /** Writes each setting found among properties, as the settings screen would. */
    public static void writeSettings(Context app, Properties properties) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String key : SETTINGS) {
            String value = properties.getProperty(key);
            if (value == null)
                continue;
            if (key.equals(SettingsActivity.UPLOAD_ENABLE_KEY))
                editor.putBoolean(key, Boolean.parseBoolean(value));
            else
                editor.putString(key, value);
        }
        editor.commit();
    }

    /**
     * Plays a drive, one row a second: rpm, speed, MAF, load, latitude, longitude, accelerometer
     * x, y, z. A line that does not start with a digit is skipped.
     */
    public static void play(TabsActivity tabs, Reader drive, long rowMillis) throws IOException {
        LocationManager locations = (LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE);
        SensorManager sensors = (SensorManager) tabs.getSystemService(Context.SENSOR_SERVICE);
        BufferedReader reader = new BufferedReader(drive);
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty() || !Character.isDigit(line.charAt(0)))
                continue;
            String[] v = line.split(",");
            DONGLE.setValues(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
                    Double.parseDouble(v[2]), Double.parseDouble(v[3]));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(v[4]));
            fix.setLongitude(Double.parseDouble(v[5]));
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{Float.parseFloat(v[6]), Float.parseFloat(v[7]), Float.parseFloat(v[8])})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .build());
            pass(1000, rowMillis);
            System.out.println("[" + line + "] " + text(tabs, R.id.StartDateTextView) + " | "
                    + text(tabs, R.id.TimeTextViex) + " | " + text(tabs, R.id.distanceTextView) + " km | "
                    + text(tabs, R.id.speedTextView) + " km/h | " + text(tabs, R.id.InstantConsumptionTextView)
                    + " L/100km | CO2 " + text(tabs, R.id.InstantCO2EmissionTextView));
        }
    }

    /** What the live page, the three menu icons and the trip list show. */
    public static String report(TabsActivity tabs) {
        StringBuilder out = new StringBuilder("Live page:");
        int[] ids = {R.id.StartDateTextView, R.id.TimeTextViex, R.id.TimeStoppedTextView, R.id.speedTextView,
                R.id.distanceTextView, R.id.InstantConsumptionTextView, R.id.AvgConsumptionTextView,
                R.id.TotalConsumptionTextView, R.id.InstantCO2EmissionTextView, R.id.AvgCO2EmissionTextView,
                R.id.ecowidget};
        for (int id : ids)
            out.append("\n  ").append(tabs.getResources().getResourceEntryName(id)).append(": ").append(text(tabs, id));
        out.append("\nMenu: ").append(menuIcons(tabs));
        out.append("\nTrips:");
        if (tabs.getActionBar().getTabCount() > 1) {
            tabs.getActionBar().setSelectedNavigationItem(1);
            pass(0, 200);
            ListView list = (ListView) tabs.findViewById(R.id.tripLV);
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Trip trip = (Trip) list.getAdapter().getItem(i);
                out.append("\n  ").append(trip.getFormattedStartDate()).append(trip.isUploaded() ? " uploaded" : " not uploaded")
                        .append(", ").append(trip.getStrDistance()).append(" km, eco ").append(trip.getEcoAvg());
            }
            tabs.getActionBar().setSelectedNavigationItem(0);
            pass(0, 10);
        }
        return out.toString();
    }

    /** Answers yes to the quit dialog that back shows, and lets the activity end. */
    public static void quit(ActivityController<TabsActivity> tabs) {
        tabs.get().onBackPressed();
        pass(0, 10);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(0, 10);
        tabs.pause().stop().destroy();
    }

    /**
     * Lets appMillis of the app's clock pass in steps over realMillis of real time, so that the
     * app's background threads get to work while the main looper runs what falls due.
     */
    public static void pass(long appMillis, long realMillis) {
        int steps = 10;
        for (int i = 0; i < steps; i++) {
            try {
                Thread.sleep(realMillis / steps);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(appMillis / steps));
        }
    }

    private static String text(TabsActivity tabs, int id) {
        TextView view = (TextView) tabs.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** The icons that the action bar shows, in order, by their drawables' names. */
    public static List<String> menuIcons(TabsActivity tabs) {
        List<String> icons = new ArrayList<String>();
        addIcons(tabs, tabs.getWindow().getDecorView(), icons);
        return icons;
    }

    private static void addIcons(TabsActivity tabs, View view, List<String> icons) {
        if (view.getClass().getSimpleName().equals("ActionMenuItemView")) {
            Drawable icon = ((TextView) view).getCompoundDrawables()[0];
            int id = icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
            icons.add(id == 0 ? "none" : tabs.getResources().getResourceEntryName(id));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                addIcons(tabs, ((ViewGroup) view).getChildAt(i), icons);
        }
    }

    /**
     * Android's part for a paired device: each connection gets its own socket, which the dongle
     * answers on DONGLE_ADDRESS; any other device does not answer.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowPairedDevice extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            if (device.getAddress().equals(DONGLE_ADDRESS)) {
                DONGLE.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            } else {
                shadow.setConnectException(new IOException("no answer from " + device.getAddress()));
                socket.close();
            }
            return socket;
        }
    }
}
