/*
 * Launch screen. It starts crash reporting, fills in missing preference defaults, shows the stored
 * driver name and starts the live, upload and location services off the main thread. It then hands
 * the database helper this context and opens TabsActivity after a fixed delay, finishing itself.
 * onDestroy drops the pending launch.
 */
package com.cyrivo.saec.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.cyrivo.saec.R;
import com.cyrivo.saec.core.io.db.TripDbHelper;
import com.cyrivo.saec.core.io.net.UploaderService;
import com.cyrivo.saec.core.provider.LocationService;
import com.cyrivo.saec.core.trip.LiveService;
import com.cyrivo.saec.ui.tabs.TabsActivity;

import javax.inject.Inject;

import org.acra.ACRA;

import roboguice.activity.RoboActivity;

public class SplashscreenActivity extends RoboActivity {

    private final static String TAG = SplashscreenActivity.class.getName();
    /**
     * Delay in milliseconds before TabsActivity opens.
     */
    private static int SPLASH_TIME_OUT = 4000;

    //Injector
    @Inject SharedPreferences preferences;

    /**
     * Created with the activity on the main thread, so the delayed launch runs there.
     */
    private final Handler splashHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ACRA.init(this.getApplication());
        Log.i(TAG, "Create splashscreen !");

        Log.i(TAG, "Init preferences");
        // With readAgain false, defaults are applied only until they have been set once, and
        // values the user has already chosen are never overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        getActionBar().hide();

        // The injected preferences field is read only after this call, where RoboActivity performs
        // injection.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splashscreen);


        new StartServicesTask().execute();

        //  Display current driver info
        String driver = preferences.getString(SettingsActivity.GENERAL_DRIVER_KEY, "driver");
        Log.i(TAG, "Set up driver from preferences");
        TextView driverTxt = (TextView) findViewById(R.id.driver_textview);
        driverTxt.setText("Conducteur : " + driver);

        //Start database :
        TripDbHelper.setInstance(this);


        // After SPLASH_TIME_OUT (4000 ms), this opens the tabs and finishes the splash so that
        // back does not return to it.
        splashHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                Intent i = new Intent(SplashscreenActivity.this, TabsActivity.class);
                Log.i(TAG, "Launch TabsActivity");
                startActivity(i);

                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        // A splash left before its delay (back, rotation) opens no main screen from it
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private class StartServicesTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // doInBackground returns at once; a further thread starts LiveService, UploaderService
            // and LocationService in that order, through the application context, so the requests
            // are not tied to this activity.
            new Thread(){
                @Override
                public void run() {
                    Intent intentTrip = new Intent(SplashscreenActivity.this, LiveService.class);
                    getApplicationContext().startService(intentTrip);

                    Intent intentUpload = new Intent(SplashscreenActivity.this, UploaderService.class);
                    getApplicationContext().startService(intentUpload);

                    Intent intentGPS = new Intent(SplashscreenActivity.this, LocationService.class);
                    getApplicationContext().startService(intentGPS);
                }
            }.start();
            return null;
        }
    }

}
