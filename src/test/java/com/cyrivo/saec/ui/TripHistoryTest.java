/*
 * Checks the trip list and the trip detail page. Rows differ in name colour and lit stars, and a
 * chosen trip shows its duration, stopped time, distance, consumption and emission. The map draws
 * its route with start and end markers. The second test checks whether the my-location button
 * zooms, for a trip without a fix, one with a route and one with no sample. store writes finished
 * trips with three samples, and map fetches the page's GoogleMap into the map field.
 */
package com.cyrivo.saec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.location.Location;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrivo.saec.AppLauncher;
import com.cyrivo.saec.R;
import com.cyrivo.saec.core.io.db.TripDao;
import com.cyrivo.saec.core.io.db.TripDataDao;
import com.cyrivo.saec.core.trip.Trip;
import com.cyrivo.saec.core.trip.TripData;
import com.cyrivo.saec.ui.tabs.TabsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.Date;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.ShadowPairedDevice.class)
public class TripHistoryTest {

    /**
     * Set by the OnMapReadyCallback in map; map returns it right after getMapAsync, so it relies
     * on the callback having run by then.
     */
    private GoogleMap map;

    @Test
    public void theListShowsTheTripsAndChoosingOneShowsItsFiguresAndRoute() throws Exception {
        SplashscreenActivity splash = AppLauncher.launch(RuntimeEnvironment.getApplication(), new Properties());
        // Trips are stored after launch and before the tabs open, so the list finds both when it
        // first loads.
        store(new Date(1000000L), 0.5, true);
        Trip trip = store(new Date(5000000L), -1.5, false);
        ActivityController<TabsActivity> tabs = AppLauncher.openTabs(splash);

        // a swipe to the list loads it
        ((ViewPager) tabs.get().findViewById(R.id.pager)).setCurrentItem(1);
        AppLauncher.pass(0, 10);
        // Paging to the list also selects the second action-bar tab.
        assertEquals(1, tabs.get().getActionBar().getSelectedNavigationIndex());
        ListView list = (ListView) tabs.get().findViewById(R.id.tripLV);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the trip stored first: uploaded, eco average 0.5, three stars lit; row 1 is not
        // uploaded, with -1.5 and one star.
        assertRow(list.getAdapter().getView(0, null, list), Color.BLACK, 3);
        assertRow(list.getAdapter().getView(1, null, list), Color.RED, 1);
        // at the launcher's screen a row holds its whole date beside the six stars
        View row = list.getChildAt(0);
        TextView name = (TextView) row.findViewById(R.id.name);
        // Robolectric measures no glyphs: half an em a character stands for the date in a phone's font
        assertTrue(name.getWidth() >= name.getText().length() * name.getTextSize() / 2);
        // The sixth star ends inside the row's right padding, so no star is cut off.
        assertTrue(row.findViewById(R.id.star_six).getRight() <= row.getWidth() - row.getPaddingRight());

        // Choosing the second trip opens its detail layout.
        shadowOf(list).performItemClick(1);
        AppLauncher.pass(0, 300);
        assertEquals(View.VISIBLE, tabs.get().findViewById(R.id.tripLayout).getVisibility());
        assertEquals("Durée : 00:09:00", text(tabs, R.id.HistTimeTextViex));
        assertEquals("Arrêté : 00:01:00", text(tabs, R.id.HistTimeStoppedTextView));
        // The 1500 m distance is shown in km with three decimals.
        assertEquals("Distance : 1.500 km", text(tabs, R.id.DistanceTextView));
        // Samples hold 5, 6 and 7 L/100km, averaging 6.0; 6.0 × 1.5 km / 100 gives 0.09 L; CO2 is
        // the 150 g/km every sample holds.
        assertEquals("Conso Moy. : 6.0 L/100Km", text(tabs, R.id.HistAvgConsumptionTextView));
        assertEquals("Consommé : 0.09 Litres", text(tabs, R.id.HistTotalConsumptionTextView));
        assertEquals("CO² moy : 150 gr CO²/km", text(tabs, R.id.HistCO2EmissionTextView));

        map(tabs);
        // One route point per sample; the markers sit on the first and last latitudes, 48.0 and
        // 48.2.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals("Start", map.getMarkers().get(0).getTitle());
        assertEquals(48.0, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("End", map.getMarkers().get(1).getTitle());
        assertEquals(48.2, map.getMarkers().get(1).getPosition().latitude, 1e-9);
        AppLauncher.quit(tabs);
    }

    @Test
    public void theLocationButtonZoomsToADrawnRouteAndLeavesTheDefaultMoveOtherwise() throws Exception {
        SplashscreenActivity splash = AppLauncher.launch(RuntimeEnvironment.getApplication(), new Properties());
        // a trip sampled before any GPS fix (stored at 0,0), one with a route, then one with no sample
        Trip noFix = new Trip();
        noFix.setStart(new Date(1000000L));
        noFix.setEnd(new Date(1600000L));
        new TripDao().insert(noFix);
        // A default TripData is stored without a location.
        new TripDataDao().insert(new TripData(), noFix.getId());
        store(new Date(2000000L), 0, false);
        Trip noSample = new Trip();
        noSample.setStart(new Date(3000000L));
        noSample.setEnd(new Date(3600000L));
        new TripDao().insert(noSample);
        ActivityController<TabsActivity> tabs = AppLauncher.openTabs(splash);
        ((ViewPager) tabs.get().findViewById(R.id.pager)).setCurrentItem(1);
        AppLauncher.pass(0, 10);
        ListView list = (ListView) tabs.get().findViewById(R.id.tripLV);
        // Expected return of clickMyLocationButton for rows 0 to 2. True means the app handled the
        // click and zoomed to the route itself; false leaves the map's default move.
        boolean[] zooms = {false, true, false};
        for (int i = 0; i < zooms.length; i++) {
            shadowOf(list).performItemClick(i);
            AppLauncher.pass(0, 300);
            assertEquals(zooms[i], map(tabs).clickMyLocationButton());
        }
        AppLauncher.quit(tabs);
    }

    private GoogleMap map(ActivityController<TabsActivity> tabs) {
        // The list page's fragment carries the tag "page:1", and the map is one of its child
        // fragments.
        MapFragment mapFragment = (MapFragment) tabs.get().getFragmentManager().findFragmentByTag("page:1")
                .getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        return map;
    }

    /** A finished 10 min trip, 1 min stopped, 1.5 km, with three samples 1 min apart going north. */
    private static Trip store(Date start, double ecoAvg, boolean uploaded) {
        Trip trip = new Trip();
        trip.setStart(start);
        trip.setEnd(new Date(start.getTime() + 600000L));
        // One minute stopped, shown as 00:01:00.
        trip.setTimeStoppedElasped(60000L);
        trip.setDistance(1500);
        trip.setEcoAvg(ecoAvg);
        trip.setUploaded(uploaded);
        new TripDao().insert(trip);
        for (int i = 0; i < 3; i++) {
            TripData data = new TripData();
            Location location = new Location("");
            // Samples one minute apart, at latitudes 48.0, 48.1 and 48.2.
            location.setTime(start.getTime() + 60000L * i);
            location.setLatitude(48.0 + 0.1 * i);
            location.setLongitude(2.0);
            data.setLocation(location);
            data.setSpeed(30);
            // Consumption 5, 6 and 7 for the three samples.
            data.setConso(5 + i);
            data.setEmission(150);
            new TripDataDao().insert(data, trip.getId());
        }
        return trip;
    }

    /**
     * Checks the name colour, then checks that the first litStars of the six stars use the on
     * drawable and the rest the off one, going by the resource each drawable was created from.
     */
    private static void assertRow(View row, int color, int litStars) {
        assertEquals(color, ((TextView) row.findViewById(R.id.name)).getCurrentTextColor());
        int[] stars = {R.id.star_one, R.id.star_two, R.id.star_three, R.id.star_four, R.id.star_five, R.id.star_six};
        for (int i = 0; i < stars.length; i++) {
            ImageView star = (ImageView) row.findViewById(stars[i]);
            assertNotNull(star.getDrawable());
            assertEquals(i < litStars ? R.drawable.saec_rate_star_big_on_holo_light : R.drawable.saec_rate_star_big_off_holo_light,
                    shadowOf(star.getDrawable()).getCreatedFromResId());
        }
    }

    private static String text(ActivityController<TabsActivity> tabs, int id) {
        return ((TextView) tabs.get().findViewById(id)).getText().toString();
    }
}
