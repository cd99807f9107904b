/*
 * Runs the app's main screen: two pages, a live trip dashboard and a trip list, sit on a swipeable
 * pager that is kept in step with action bar tabs in both directions. On start it binds to the
 * live, upload and location services, and while resumed it listens to Bluetooth broadcasts. Public
 * observers take values from outside streams and hand each one to the UI thread, where it
 * refreshes the dashboard widgets, the three status icons in the menu, or the trip list. While a
 * trip is live, paging is locked, the trips tab is removed and every menu item is swallowed.
 */
package com.cyrivo.saec.ui.tabs;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrivo.saec.R;
import com.cyrivo.saec.core.io.db.RxDao;
import com.cyrivo.saec.core.io.db.TripDbHelper;
import com.cyrivo.saec.core.io.net.UploaderService;
import com.cyrivo.saec.core.provider.AbstractService;
import com.cyrivo.saec.core.provider.BluetoothProvider;
import com.cyrivo.saec.core.provider.LocationService;
import com.cyrivo.saec.core.trip.LiveService;
import com.cyrivo.saec.core.trip.Trip;
import com.cyrivo.saec.core.trip.TripData;
import com.cyrivo.saec.core.trip.TripLive;
import com.cyrivo.saec.ui.tabs.fragment.LiveFragment;
import com.cyrivo.saec.ui.tabs.fragment.TripListFragment;
import com.cyrivo.saec.ui.SettingsActivity;
import com.cyrivo.saec.util.CustomViewPager;
import com.cyrivo.saec.util.TripAdapter;
import com.cyrivo.saec.util.Utils;

import java.util.ArrayList;

import javax.inject.Inject;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * RoboGuice fills the injected views and resources during super.onCreate, so fields such as _pager
 * can be used only after that call.
 */
@ContentView(R.layout.activity_tabs)
public class TabsActivity extends RoboFragmentActivity implements
        ActionBar.TabListener {

    /**
     * Read only for the settings password in promptPasswordSettings.
     */
    @Inject
    SharedPreferences preferences;

    private static final String TAG = TabsActivity.class.getName();
    /**
     * Supplies both the pages and the tab titles, so the tabs and pages share one count and one
     * order.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Stays null until the first trip arrives in updateTrips; onTabSelected sets it back to null
     * so a reload builds a new list from empty.
     */
    ArrayAdapter<Trip> tripArrayAdapter;


    /**
     * Custom pager whose swiping is turned off by updateLiveStatus while a trip is live.
     */
    @InjectView(R.id.pager)
    private CustomViewPager _pager;

    @InjectResource(R.drawable.bluetooth_adapter_green)
    private Drawable _dw_bt_green;

    @InjectResource(R.drawable.bluetooth_adapter_red)
    private Drawable _dw_bt_red;

    @InjectResource(R.drawable.bluetooth_connection_green)
    private Drawable _dw_btconnect_green;

    @InjectResource(R.drawable.bluetooth_connection_red)
    private Drawable _dw_btconnect_red;

    @InjectResource(R.drawable.location_green)
    private Drawable _dw_gps_green;

    @InjectResource(R.drawable.location_red)
    private Drawable _dw_gps_red;

    /**
     * showNotification casts this to BitmapDrawable for the large icon, so the resource must be a
     * bitmap.
     */
    @InjectResource(R.drawable.ic_launcher)
    private Drawable _dw_notify_launcher;

    @InjectResource(R.string.app_name)
    private String _app_name;

    @InjectResource(R.string.app_desc)
    private String _app_desc;


    /**
     * Opened in onResume and closed in onStop; onResume reopens it only when it is null or already
     * unsubscribed.
     */
    private Subscription btSubscription;

    /**
     * Set by liveServiceConnection on connect; stays null until the binding completes, and
     * checkProvidersStatus checks for that.
     */
    private LiveService liveService;
    private boolean liveServiceBound;

    private UploaderService uploadService;
    private boolean uploadServiceBound;

    /**
     * Read by isLocationProvided to decide the location icon colour.
     */
    private LocationService locationService;
    private boolean locationServiceBound;

    /**
     * Set in onCreate and cleared in closeApp, so instance() can return null once the app has been
     * closed.
     */
    private static TabsActivity INSTANCE;


    /**
     * Captured in onCreateOptionsMenu; the three icon setters do nothing until this is set.
     */
    private Menu menu;

    @Inject
    protected NotificationManager notificationManager;
    /**
     * A single id is used both to post and to cancel, so each posted notification replaces the
     * previous one.
     */
    private final int NOTIFICATION_ID = 1;

    /**
     * True while a trip is live; onOptionsItemSelected then ignores every item.
     */
    private boolean isLiive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are injected in super.onCreate, the pager then gets its adapter,
        // one tab is added per page, and finally the ongoing notification is posted.
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        INSTANCE = this;

        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        _pager.setAdapter(mSectionsPagerAdapter);

        // When swiping between different sections, select the corresponding
        // tab. We can also use ActionBar.Tab#select() to do this if we have
        // a reference to the Tab.
        _pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A swipe moves the selected tab; onTabSelected moves the pager when a tab is
                // tapped, so the two stay in step.
                actionBar.setSelectedNavigationItem(position);
            }

        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter. Also specify this Activity object, which implements
            // the TabListener interface, as the callback (listener) for when
            // this tab is selected.
            actionBar.addTab(actionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        // Get the notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Put a notification on ...
        showNotification(_app_name, _app_desc, R.drawable.ic_stat_saec, true, true, false);

    }

    /**
     * The support library's FragmentActivity takes every fragment tag for its own fragments; the
     * app's fragments, the map among them, are the platform's and are left to it.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return "fragment".equals(name) ? null : super.onCreateView(name, context, attrs);
    }

    /**
     * Returns null before the first onCreate and after closeApp.
     */
    public static TabsActivity instance() {
        return INSTANCE;
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; it asks for confirmation, and only the positive button
        // closes the app.
        int icon = android.R.drawable.ic_dialog_alert;

        new AlertDialog.Builder(this)
                .setIcon(icon)
                .setTitle(R.string.quit_app_title)
                .setMessage(R.string.quit_app_desc)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeApp();
                            }
                        })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Closes the database, removes the ongoing notification and clears the static instance before
     * finishing; the services are unbound later, in onDestroy.
     */
    private void closeApp() {
        TripDbHelper.closeDatabase();

        notificationManager.cancel(NOTIFICATION_ID);
        INSTANCE = null;

        // Finish the activity
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored before checkProvidersStatus runs, because the icon setters need it.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_tabs, menu);
        // Brings the icons and the live tab state in line with the current providers as soon as
        // the menu exists.
        checkProvidersStatus();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // During a live trip every item is consumed and reported as handled, so neither the
        // settings nor the Bluetooth toggle can be reached.
        if (!isLiive) {
            // Handle item selection
            int id = item.getItemId();
            if (id == R.id.action_settings) {
                promptPasswordSettings();
            } else if (id == R.id.action_BTAdapter) {
                // Only switches the adapter on; an adapter that is already enabled is left as it
                // is.
                if (!(BluetoothAdapter.getDefaultAdapter().isEnabled()))
                    BluetoothAdapter.getDefaultAdapter().enable();
            } else {
                // Item ids other than these two go to the default handling.
                return super.onOptionsItemSelected(item);
            }
            return true;
        } else {
            return true;
        }
    }

    private void promptPasswordSettings() {
        // The empty default means no password is set.
        final String pwd = preferences.getString("general_password_preference", "");

        // Without a password, the settings open at once and no dialog is shown.
        if (pwd.equals("")) {
            showSettings();
        } else {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View promptsView = layoutInflater.inflate(R.layout.prompts, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(promptsView);
            // Kept final so the OK listener can read what was typed when the button is pressed.
            final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

            // set dialog message
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Exact, case-sensitive match; on a mismatch a toast is shown
                                    // and the dialog still closes, so the user must open it again.
                                    if (userInput.getText().toString().equals(pwd))
                                        showSettings();
                                    else Toast.makeText(TabsActivity.this,R.string.alert_wrong_pwd,Toast.LENGTH_SHORT).show();
                                }
                            })
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
        }
    }

    private void showSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Builds the single app notification, which always opens this activity. For example, onCreate
     * passes ongoing=true, notify=true and vibrate=false, which gives a persistent, silent
     * notification.
     */
    protected void showNotification(String contentTitle, String contentText, int icon, boolean ongoing, boolean notify, boolean vibrate) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent on each call.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, TabsActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(icon)
                .setContentText(contentText)
                .setLargeIcon((((BitmapDrawable) _dw_notify_launcher).getBitmap()))
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());
        // An ongoing notification cannot be swiped away; otherwise it removes itself when tapped.
        if (ongoing)
            notificationBuilder.setOngoing(true);
        else
            notificationBuilder.setAutoCancel(true);

        // Vibration is the only default applied. When notify is false the builder is assembled but
        // nothing is posted.
        if (vibrate)
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        // Get notification object
        if (notify)
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.getNotification());
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tapping a tab moves the pager to the matching page.
        _pager.setCurrentItem(tab.getPosition());

        // Position 1 is the trip list, so the trips are reloaded each time that tab is selected.
        if (tab.getPosition() == 1) {
            // The list view exists only once the trip list fragment has built its view; before
            // that, no reload is started.
            ListView lv = (ListView) findViewById(R.id.tripLV);
            if (lv != null) {
                tripArrayAdapter = null;
                // The query runs on the calling thread; daoObserver still passes each trip through
                // runOnUiThread to updateTrips.
                RxDao.getInstance().selectAll()
                        .subscribeOn(Schedulers.immediate())
                        .subscribe(daoObserver);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }


    @Override
    public void onStart() {
        super.onStart();
        // Bind to the services
        //Live Service
        Intent intentLive = new Intent(this, LiveService.class);
        // BIND_AUTO_CREATE starts a service that is not already running. Unbinding happens only in
        // onDestroy, through unregisterService.
        bindService(intentLive, liveServiceConnection, Context.BIND_AUTO_CREATE);
        //Upload Service
        Intent intentUpload = new Intent(this, UploaderService.class);
        bindService(intentUpload, uploadServiceConnection, Context.BIND_AUTO_CREATE);
        //Location Service
        Intent intentLocation = new Intent(this, LocationService.class);
        bindService(intentLocation, locationServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register to the bluetooth event once the activity is up; a resume without a stop keeps
        // the subscription that is still open
        if (btSubscription == null || btSubscription.isUnsubscribed())
            btSubscription = BluetoothProvider.getInstance().fromBroadcast(this)
                    .subscribeOn(Schedulers.immediate())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(btSubscriber);
    }

    @Override
    public void onStop() {
        // The next onResume sees the closed subscription and opens a new one.
        super.onStop();
        // Quit on the stop of the activity
        btSubscription.unsubscribe();
    }

    @Override
    public void onDestroy() {
        // All three services are stopped and unbound before super.onDestroy.
        unregisterService(liveServiceBound, liveService, liveServiceConnection);
        unregisterService(uploadServiceBound, uploadService, uploadServiceConnection);
        unregisterService(locationServiceBound, locationService, locationServiceConnection);
        super.onDestroy();
    }

    /**
     * Does nothing when the bound flag is false. Otherwise it stops the service, then unbinds; an
     * IllegalArgumentException from either call is only logged.
     */
    private void unregisterService(boolean bound, AbstractService ser, ServiceConnection serCon) {
        if (bound) {
            try {
                ser.stopService();
                unbindService(serCon);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    private void upDateView(TripLive trip) {

        // The location icon is refreshed with every trip update, even when the trip has no data
        // yet.
        setLocationIcon(Utils.isGPSOnline(this) && isLocationProvided() ? _dw_gps_green : _dw_gps_red);

        // No trip means the dashboard goes back to its waiting state.
        if (trip == null) {
            resetLiveScreen();
        } else if (trip.getDatas().size() > 0) {
            // The newest data point gives the instantaneous consumption and CO2; the other values
            // are trip-wide.
            TripData data = trip.getDatas().getLast();
            //fill the widgets'
            setTexts(trip.getFormattedStartDate(),
                    trip.getStrTimeElasped(),
                    trip.getStrTimeStoppedElasped(),
                    trip.getAvgSpeed(),
                    data.getConso(),
                    trip.getAvgConsumption(),
                    trip.getConsumed(),
                    data.getEmission(),
                    trip.getAvgEmission(),
                    trip.getDistance(),
                    trip.getEcoAvg());
            rotateNeedle(trip.getEcoAvg());
        }
    }

    private void resetLiveScreen() {
        // Shows the waiting header, zeroed timers and zero values, and turns the needle back to 0
        // degrees.
        setTexts(getString(R.string.header_time_wait), "00:00:00", "00:00:00", 0, 0, 0, 0, 0, 0, 0, 0);
        rotateNeedle(0);
    }


    /**
     * Looks up each widget on every call, so all these views must exist in the current layout, or
     * setText fails on null.
     */
    private void setTexts(String date, String timeDriven, String timeStopped,
                          double speedAvg, double instantConsumption, double avgConsumption,
                          double totalConsumption, double instantCO2, double avgCO2,
                          double distance, double ecowidget) {

        TextView txtStartDate = (TextView) findViewById(R.id.StartDateTextView);
        TextView textTimeTravel = (TextView) findViewById(R.id.TimeTextViex);
        TextView textTimeStopped = (TextView) findViewById(R.id.TimeStoppedTextView);
        TextView txtSpeedTextView = (TextView) findViewById(R.id.speedTextView);
        TextView txtDistanceTextView = (TextView) findViewById(R.id.distanceTextView);
        TextView txtInstantConsumption = (TextView) findViewById(R.id.InstantConsumptionTextView);
        TextView txtAvgConsumption = (TextView) findViewById(R.id.AvgConsumptionTextView);
        TextView txtConsumeConsumption = (TextView) findViewById(R.id.TotalConsumptionTextView);
        TextView txInstantCO2 = (TextView) findViewById(R.id.InstantCO2EmissionTextView);
        TextView txtAvgCO2 = (TextView) findViewById(R.id.AvgCO2EmissionTextView);
        TextView txtEcoWidget = (TextView) findViewById(R.id.ecowidget);

        txtStartDate.setText(date);
        textTimeTravel.setText(String.format(getString(R.string.travel_time_driven), timeDriven));
        textTimeStopped.setText(String.format(getString(R.string.travel_time_stopped), timeStopped));
        txtSpeedTextView.setText(String.format(getString(R.string.travel_speed_avg), speedAvg));
        // Divides by 1000 and keeps one decimal, so 12345 shows as "12.3".
        txtDistanceTextView.setText(String.format("%.1f", distance / 1000));
        txtInstantConsumption.setText(String.format("%.1f", instantConsumption));
        // The instant value is painted red only when it is strictly above the average; an equal or
        // lower value is green (0,153,0).
        txtAvgConsumption.setText(String.format("%.1f", avgConsumption));

        //if instant is superior to average : color in red
        if (instantConsumption > avgConsumption)
            txtInstantConsumption.setTextColor(Color.RED);
                //else in green
        else
            txtInstantConsumption.setTextColor(Color.rgb(0, 153, 0));

        txtConsumeConsumption.setText(String.format(getString(R.string.consumption_total), totalConsumption));

        // No decimals; 132.6 shows as "133". The same red or green rule as for consumption
        // follows.
        txInstantCO2.setText(String.format("%.0f", instantCO2));
        txtAvgCO2.setText(String.format("%.0f", avgCO2));
        //if instant is superior to average : color in red
        if (instantCO2 > avgCO2)
            txInstantCO2.setTextColor(Color.RED);
                //else in green
        else
            txInstantCO2.setTextColor(Color.rgb(0, 153, 0));

        // The eco score is formatted through a string resource template.
        txtEcoWidget.setText(String.format(getString(R.string.eco_widget), ecowidget));
    }

    /**
     * Merges one trip into the list. A trip whose id is already listed only has its uploaded flag
     * updated; any other trip is appended. Null trips and a missing list view are ignored.
     */
    public void updateTrips(Trip trip) {
        ListView lv = (ListView) findViewById(R.id.tripLV);
        if (lv != null && trip != null) {
            if (tripArrayAdapter == null) {
                // The adapter is created and attached on first use, which makes a reload start
                // from an empty list.
                tripArrayAdapter = new TripAdapter(this, new ArrayList());
                lv.setAdapter(tripArrayAdapter);
            }
            // Check is the DAO doesn't return an already existing trip
            boolean exist = false;
            // A linear scan by id, so each incoming trip costs time in proportion to the list
            // size.
            for (int i = 0; i < tripArrayAdapter.getCount(); i++) {
                if (tripArrayAdapter.getItem(i).getId() == trip.getId()) {
                    tripArrayAdapter.getItem(i).setUploaded(trip.isUploaded());
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                tripArrayAdapter.add(trip);
            }
            // Called in both cases, so a changed uploaded flag is redrawn too.
            tripArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns the eco score into a needle angle at 37 degrees per point, negated. For example,
     * ecoAvg 2 gives -74 and animates from the last angle to -74 around 50% of the width and 80%
     * of the height.
     */
    private void rotateNeedle(double ecoAvg) {
        // 37 degrees per eco point, pivoting around a point relative to the needle image
        float degree = -(float) (ecoAvg * 37);
        // If the angle has not changed, no animation is started.
        if (degree != _lastDegree) {
            ImageView needle = (ImageView) findViewById(R.id.needle);
            RotateAnimation rotation = new RotateAnimation(_lastDegree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.8f);
            // Fill-after keeps the needle at the final angle; without it the needle would spring
            // back to its layout position when the animation ends.
            rotation.setFillAfter(true);
            rotation.setFillEnabled(true);
            needle.startAnimation(rotation);
            // The next animation starts from this angle.
            _lastDegree = degree;
        }
    }

    /**
     * Starts at 0, which matches the needle's resting position in resetLiveScreen.
     */
    private float _lastDegree = 0;


    /**************
     * Subscriber *
     **************/

    private Observer<? super Intent> btSubscriber = new Observer<Intent>() {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(final Throwable e) {
        }

        // The intent contents are not read; each broadcast makes the code read the adapter's
        // current enabled state again.
        @Override
        public void onNext(Intent intent) {
            // The stream already delivers on the main thread, so this runs at once in that case.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //get the bluetooth adapter to know if it's enable or not in UI thread
                    setBluetoothAdapterIcon(BluetoothAdapter.getDefaultAdapter().isEnabled() ? _dw_bt_green : _dw_bt_red);
                }
            });
        }
    };

    /**
     * Public so another component can feed it connection state: true paints the connection icon
     * green and false paints it red.
     */
    public Observer<? super Boolean> obdSubscriber = new Observer<Boolean>() {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(final Boolean b) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //false = red, true = green
                    setBluetoothConnectionIcon(b ? _dw_btconnect_green : _dw_btconnect_red);
                }
            });
        }
    };

    /**
     * Public entry for the live state; true locks the screen into live mode.
     */
    public Observer<? super Boolean> liveSubscriber = new Observer<Boolean>() {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(final Boolean b) {
            // The flag and pager lock are set on the emitting thread, and updateLiveStatus sets
            // them again on the UI thread.
            isLiive = b;
            _pager.setPagingEnabled(!b);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateLiveStatus(b);
                }
            });
        }
    };
    /**
     * Each emitted live trip is redrawn on the UI thread; a null trip resets the dashboard.
     */
    public Observer<? super TripLive> updateTripSubscriber = new Observer<TripLive>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(final TripLive trip) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    upDateView(trip);
                }
            });

        }
    };
    /**
     * Declared raw so it can subscribe to the DAO stream in onTabSelected; each trip goes to
     * updateTrips on the UI thread.
     */
    public Observer daoObserver = new Observer<Trip>() {
        @Override
        public void onCompleted() {
            Log.d(TAG, "Select All is over !");
        }

        @Override
        public void onError(Throwable e) {
            // Errors end the load with only a log entry; trips already shown stay in the list.
            Log.d(TAG, e.getLocalizedMessage());
        }

        @Override
        public void onNext(final Trip trip) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTrips(trip);
                }
            });
        }
    };

    /**
     * Accepts either a resource id (Integer) or a Drawable; anything else is ignored. The adapter
     * icon is menu item 2.
     */
    private void setBluetoothAdapterIcon(Object drawable) {
        if (menu != null && menu.size() > 0) {
            if (drawable instanceof Integer) {
                menu.getItem(2).setIcon((Integer) drawable);
            } else if (drawable instanceof Drawable) {
                menu.getItem(2).setIcon((Drawable) drawable);
            }
        }
    }

    /**
     * The Bluetooth connection icon is menu item 1; the same argument rules apply.
     */
    private void setBluetoothConnectionIcon(Object drawable) {
        if (menu != null && menu.size() > 0) {
            if (drawable instanceof Integer) {
                menu.getItem(1).setIcon((Integer) drawable);
            } else if (drawable instanceof Drawable) {
                menu.getItem(1).setIcon((Drawable) drawable);
            }
        }
    }

    /**
     * The location icon is menu item 0. The size check only guards against an empty menu; all
     * three setters assume at least three items.
     */
    private void setLocationIcon(Object drawable) {
        if (menu != null && menu.size() > 0) {
            if (drawable instanceof Integer) {
                menu.getItem(0).setIcon((Integer) drawable);
            } else if (drawable instanceof Drawable) {
                menu.getItem(0).setIcon((Drawable) drawable);
            }
        }
    }

    /**
     * Keeps the trips tab in line with the live state. For example, live with two tabs removes tab
     * 1, and not live with one tab adds tab 1 back with page 1's title; any other combination
     * changes no tabs.
     */
    private void updateLiveStatus(boolean b) {
        isLiive = b;
        _pager.setPagingEnabled(!b);
        ActionBar actionBar = getActionBar();

        if (b && actionBar.getTabCount() > 1) {
            actionBar.removeTabAt(1);
        } else if (!b && actionBar.getTabCount() == 1) {
            actionBar.addTab(actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(1))
                            .setTabListener(TabsActivity.instance())
            );
        }

    }

    /**
     * Until the live service has connected, the connection icon shows red and the live state reads
     * as not running.
     */
    private void checkProvidersStatus() {
        setBluetoothAdapterIcon(BluetoothAdapter.getDefaultAdapter().isEnabled() ? _dw_bt_green : _dw_bt_red);
        setBluetoothConnectionIcon(liveService != null && liveServiceBound && liveService.isConnected() ? _dw_btconnect_green : _dw_btconnect_red);
        updateLiveStatus(liveService != null && liveServiceBound && liveService.isTripRunning());
        setLocationIcon(Utils.isGPSOnline(this) && isLocationProvided() ? _dw_gps_green : _dw_gps_red);
    }

    /**
     * A missing fix, or a last location with a zero latitude or longitude, counts as no location.
     */
    private boolean isLocationProvided(){
        return locationService != null
                && locationService.getLastLocation() != null
                && locationService.getLastLocation().getLongitude() != 0
                && locationService.getLastLocation().getLatitude() != 0;
    }

    /********************
     * Connection class *
     ********************/

    private ServiceConnection liveServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the service instance
            LiveService.LiveServiceBinder binder = (LiveService.LiveServiceBinder) service;
            // The service object is kept after a disconnect; only the bound flag is cleared.
            liveService = binder.getService();
            liveServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Unbinds only while the flag says bound, then clears the flag so unregisterService
            // skips this service.
            if (liveServiceBound) {
                unbindService(liveServiceConnection);
            }
            liveServiceBound = false;
        }
    };

    private ServiceConnection uploadServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the service instance
            UploaderService.UploaderServiceBinder binder = (UploaderService.UploaderServiceBinder) service;
            // Handled the same way as the live service: the reference comes from the binder and
            // the flag marks it usable.
            uploadService = binder.getService();
            uploadServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if (uploadServiceBound) {
                unbindService(uploadServiceConnection);
            }
            uploadServiceBound = false;
        }
    };

    private ServiceConnection locationServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the service instance
            LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) service;
            // Once this is set, isLocationProvided can read the last known location.
            locationService = binder.getService();
            locationServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if (locationServiceBound) {
                unbindService(locationServiceConnection);
            }
            locationServiceBound = false;
        }
    };


    /**
     * Pages the live screen and the trip list, two platform fragments, over the ViewPager.
     */
    public class SectionsPagerAdapter extends PagerAdapter {

        /**
         * Platform fragment manager; all adds and removes go through one pending transaction at a
         * time.
         */
        private final FragmentManager fragmentManager;
        /**
         * Opened lazily by getTransaction and committed, then cleared, in finishUpdate.
         */
        private FragmentTransaction transaction;

        public SectionsPagerAdapter(FragmentManager fm) {
            fragmentManager = fm;
        }

        @Override
        public int getCount() {
            // Fixed at two pages: 0 is the live screen and 1 is the trip list.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every position other than 0 gets the trips title.
            return getString(position == 0 ? R.string.title_live : R.string.title_trips);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A tag per position, such as "page:1", lets an existing fragment be found again
            // instead of added twice.
            String tag = "page:" + position;
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = position == 0 ? new LiveFragment() : new TripListFragment();
                // Queued only; the add takes effect when finishUpdate commits.
                getTransaction().add(container.getId(), fragment, tag);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The removal is also queued until finishUpdate.
            getTransaction().remove((Fragment) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (transaction != null) {
                // commitAllowingStateLoss lets the commit go through even after the activity state
                // has been saved.
                transaction.commitAllowingStateLoss();
                transaction = null;
                // Running the pending transactions now gives the fragments their views, so
                // isViewFromObject can match them in the same pass.
                fragmentManager.executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches when the fragment's root view is the view the pager is asking about.
            return ((Fragment) object).getView() == view;
        }

        /**
         * Returns the open transaction, or begins one, so every change in a single update pass
         * shares one commit.
         */
        private FragmentTransaction getTransaction() {
            if (transaction == null)
                transaction = fragmentManager.beginTransaction();
            return transaction;
        }
    }
}
