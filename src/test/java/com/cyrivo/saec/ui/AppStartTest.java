/*
 * Checks the app's start and its tabs screen. The splash shows the driver, the tabs open with an
 * ongoing notification and their status icons, and quitting clears the database helper, the tabs
 * instance and the notification. Other tests click the menu items: the Bluetooth item turns the
 * adapter on, and the settings item opens the settings directly, or only after the right password
 * when one is set. start launches with the dongle paired and at most one setting, built by props.
 */
package com.cyrivo.saec.ui;

import static com.cyrivo.saec.AppLauncher.DONGLE_ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrivo.saec.AppLauncher;
import com.cyrivo.saec.R;
import com.cyrivo.saec.core.io.db.TripDbHelper;
import com.cyrivo.saec.ui.tabs.TabsActivity;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.ShadowPairedDevice.class)
public class AppStartTest {

    /**
     * The Robolectric application used for launching, for settings and for the shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<TabsActivity> start(String key, String value) throws Exception {
        // A null key means no setting is written, so defaults apply.
        Properties settings = key == null ? new Properties() : props(key, value);
        return AppLauncher.openTabs(AppLauncher.launch(app, settings, DONGLE_ADDRESS));
    }

    @Test
    public void startShowsTheDriverThenTheTabsWithTheirNotification() throws Exception {
        SplashscreenActivity splash = AppLauncher.launch(app, props(SettingsActivity.GENERAL_DRIVER_KEY, "Marie"), DONGLE_ADDRESS);
        // The splash shows the driver setting after its label.
        assertEquals("Conducteur : Marie", ((TextView) splash.findViewById(R.id.driver_textview)).getText().toString());
        ActivityController<TabsActivity> tabs = AppLauncher.openTabs(splash);

        // Opening the tabs finishes the splash, so back does not return to it.
        assertTrue(splash.isFinishing());
        // Two tabs while no trip is running.
        assertEquals(2, tabs.get().getActionBar().getTabCount());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification is ongoing, so the user cannot swipe it away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Icons in the order menuIcons returns them, index 0 to 2: location, Bluetooth connection,
        // adapter.
        assertEquals(Arrays.asList("location_red", "bluetooth_connection_green", "bluetooth_adapter_green"),
                AppLauncher.menuIcons(tabs.get()));
        // a dialog over the tabs pauses and resumes them: they keep one Bluetooth receiver
        int receivers = shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).size();
        tabs.pause().resume();
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).size());

        AppLauncher.quit(tabs);
        // Quitting releases the database helper and the tabs instance, so a later launch starts
        // fresh.
        assertNull(TripDbHelper.getInstance());
        assertNull(TabsActivity.instance());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void bluetoothItemSwitchesTheAdapterOn() throws Exception {
        ActivityController<TabsActivity> tabs = start(null, null);
        // The adapter is switched off first, so the click itself has to turn it on.
        BluetoothAdapter.getDefaultAdapter().disable();
        shadowOf(tabs.get()).clickMenuItem(R.id.action_BTAdapter);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        AppLauncher.quit(tabs);
    }

    @Test
    public void settingsOpenAtOnceWithoutPassword() throws Exception {
        ActivityController<TabsActivity> tabs = start(null, null);
        // With no password set, the click starts SettingsActivity at once, with no dialog.
        shadowOf(tabs.get()).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(tabs.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The started activity is built from its intent so each preference key can be looked up;
        // the key is the message if one is missing.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        for (String key : new String[]{SettingsActivity.GENERAL_DRIVER_KEY, SettingsActivity.GENERAL_PASSWORD_KEY,
                SettingsActivity.UPLOAD_URL_KEY, SettingsActivity.UPLOAD_ENABLE_KEY,
                SettingsActivity.ECOWIDGET_CONV_KEY, SettingsActivity.ECOWIDGET_EMISSION_KEY})
            assertNotNull(key, settings.findPreference(key));
        AppLauncher.quit(tabs);
    }

    @Test
    public void settingsAskForThePasswordAndAWrongOneShowsAToast() throws Exception {
        // With a password set, the settings item opens a prompt instead.
        ActivityController<TabsActivity> tabs = start(SettingsActivity.GENERAL_PASSWORD_KEY, "s3cret");
        answerPassword(tabs.get(), "wrong");
        assertEquals(app.getString(R.string.alert_wrong_pwd), ShadowToast.getTextOfLatestToast());
        // A wrong password starts no activity.
        assertNull(shadowOf(tabs.get()).getNextStartedActivity());

        answerPassword(tabs.get(), "s3cret");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(tabs.get()).getNextStartedActivity().getComponent().getClassName());
        AppLauncher.quit(tabs);
    }

    /**
     * Opens the prompt through the settings item, types the password and confirms. It lets the app
     * run, then checks that the prompt closed, whether the password was right or not.
     */
    private static void answerPassword(TabsActivity tabs, String password) {
        shadowOf(tabs).clickMenuItem(R.id.action_settings);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.pass(0, 10);
        assertFalse(prompt.isShowing());
    }

    private static Properties props(String key, String value) {
        Properties properties = new Properties();
        properties.setProperty(key, value);
        return properties;
    }
}
