/*
 * Lists recorded trips and shows the details of the one the user taps. A tap stores that trip in
 * _currentTrip and asks RxDao for its data. daoObserver then posts selectTrip to the UI thread,
 * which attaches the data, reveals the detail panel, fills the statistics and either redraws the
 * map or first waits for onMapReady. Drawing streams the trip's positions on a computation thread
 * into the shared polyline and bounds builder, then adds them to the map on the UI thread.
 * _currentTrip has to be set before the details arrive, because every later step reads it.
 */
package com.cyrivo.saec.ui.tabs.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cyrivo.saec.R;
import com.cyrivo.saec.core.io.db.RxDao;
import com.cyrivo.saec.core.trip.Trip;
import com.cyrivo.saec.core.trip.TripData;
import com.cyrivo.saec.util.TripAdapter;

import java.util.concurrent.BlockingDeque;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class TripListFragment extends Fragment implements OnMapReadyCallback {

    private static String TAG = TripListFragment.class.getName();

    /**
     * Both are rebuilt in mapUpdate for each trip that has data. mapSubscriber fills them off the
     * UI thread, and updateMarkers and the location button read them on it. A null builder means
     * no route bounds are known yet.
     */
    LatLngBounds.Builder builder;
    PolylineOptions polyline;

    ArrayAdapter<Trip> tripArrayAdapter;

    /**
     * Receives the details of the selected trip and shows them on the UI thread.
     * Errors are logged.
     */

    public Observer daoObserver = new Observer <BlockingDeque <TripData>>() {
        @Override
        public void onCompleted() {
            Log.d(TAG, "Select All is over !");
        }

        @Override
        public void onError(Throwable e) {
            Log.d(TAG, e.getLocalizedMessage());
        }

        @Override
        public void onNext(final BlockingDeque <TripData> datas) {
            // Emissions may come on the thread where selectDetails emits, and selectTrip touches
            // views, so the work is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectTrip(datas);
                }
            });
        }
    };

    public TripListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trip_list, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getMapFragment().setUserVisibleHint(false);
        ListView lv = (ListView) getActivity().findViewById(R.id.tripLV);
        // The tapped row is marked selected before its trip is loaded, so the highlight does not
        // wait for the database.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <?> parent, final View view,
                                    int position, long id) {
                view.setSelected(true);
                listviewItemClick(parent, position);
            }
        });
        LinearLayout tripLayout = (LinearLayout) getActivity().findViewById(R.id.tripLayout);
        // The detail panel stays hidden until a trip is chosen; selectTrip makes it visible again.
        if (lv.getSelectedItem() == null)
            tripLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * ListView Items click trigger .
     */

    private void listviewItemClick(AdapterView <?> parent, int position) {
        TripAdapter adapter = (TripAdapter) parent.getAdapter();
        Trip trip = adapter.getItem(position);
        // Stored before the query starts, because selectTrip, statsUpdate and updateMarkers read
        // this field once the details come back.
        _currentTrip = trip;
        /**
         * Loads the trip details from the db and delivers them to daoObserver.
         * */
        RxDao.getInstance().selectDetails(trip).subscribeOn(Schedulers.immediate()).subscribe(daoObserver);
    }

    /**
     * If the map already exists, builder is reset to null and the map cleared, so the old route
     * and markers disappear and the location button falls back to its default until new bounds
     * exist; mapUpdate then redraws. On the first selection the map is requested asynchronously,
     * and onMapReady runs mapUpdate. statsUpdate runs at once either way, independent of the map.
     */
    private void selectTrip(BlockingDeque <TripData> datas) {
        LinearLayout tripLayout = (LinearLayout) getActivity().findViewById(R.id.tripLayout);
        tripLayout.setVisibility(View.VISIBLE);
        _currentTrip.setDatas(datas);
        if (map != null) {
            builder = null;
            map.clear();
            mapUpdate();
        } else {
            getMapFragment().getMapAsync(this);
        }
        statsUpdate();
    }

    /**
     * UI Stats update.
     */

    private void statsUpdate() {
        TextView txtDuration = (TextView) getActivity().findViewById(R.id.HistTimeTextViex);
        txtDuration.setText("Durée : " + String.format(getString(R.string.travel_time_driven), _currentTrip.getStrTimeElasped()));

        TextView txtStoppedDuration = (TextView) getActivity().findViewById(R.id.HistTimeStoppedTextView);
        txtStoppedDuration.setText("Arrêté : " + String.format(getString(R.string.travel_time_stopped), _currentTrip.getStrTimeStoppedElasped()));

        TextView txtDistance = (TextView) getActivity().findViewById(R.id.DistanceTextView);
        // The value is divided by 1000 and labelled km, so it is treated as metres: 12345 shows as
        // "Distance : 12.345 km".
        txtDistance.setText("Distance : " + String.format("%.3f", _currentTrip.getDistance() / 1000.0) + " km");

        TextView txtAvgConsumption = (TextView) getActivity().findViewById(R.id.HistAvgConsumptionTextView);
        txtAvgConsumption.setText(String.format("Conso Moy. : %.1f L/100Km", (_currentTrip.getAvgConsumption())));

        TextView txtTotalConsumption = (TextView) getActivity().findViewById(R.id.HistTotalConsumptionTextView);
        txtTotalConsumption.setText(String.format("Consommé : %.2f Litres", (_currentTrip.getConsumed())));

        TextView txtCO2Emission = (TextView) getActivity().findViewById(R.id.HistCO2EmissionTextView);
        txtCO2Emission.setText(String.format("CO² moy : %.0f gr CO²/km", (_currentTrip.getAvgEmission())));

        TextView txtSpeedAvg = (TextView) getActivity().findViewById(R.id.HistSpeedTextView);
        txtSpeedAvg.setText("Vitesse moy. : " + String.format(getString(R.string.travel_speed_avg), _currentTrip.getAvgSpeed()) + " Km/h");

        TextView eco= (TextView) getActivity().findViewById(R.id.HistEcoAvg);
        eco.setText(String.format(getString(R.string.travel_ecowidget),_currentTrip.getEcoAvg()));

    }


    /**
     * Gps map
     */
    private GoogleMap map;
    /**
     * The trip whose details are shown; it is null until the first tap.
     */
    private Trip _currentTrip;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        mapUpdate();
    }

    private void mapUpdate() {
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        // The listener is installed again on each update, but it reads builder and polyline only
        // at click time, so it always uses the latest route.
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Zooms to the whole route with 100 px padding. Returning true stops the default
                // move to the user's position, which a trip without a drawn point keeps.
                if (builder == null || polyline.getPoints().isEmpty())
                    return false;
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                return true;
            }
        });
        // A trip without data leaves builder as selectTrip set it, so no route is drawn and no
        // bounds zoom is possible.
        if (_currentTrip != null && _currentTrip.getDatas().size() > 0) {
            builder = new LatLngBounds.Builder();
            polyline = new PolylineOptions();
            // onNext mutates polyline and builder on the computation thread; only onCompleted
            // moves back to the UI thread to draw.
            updateMap(_currentTrip.getDatas()).subscribeOn(Schedulers.computation()).subscribe(mapSubscriber);
        }
    }

    /**
     * Collects the trip points into the polyline and bounds, then draws them
     * on the UI thread once all points are received.
     */

    private Observer <? super LatLng> mapSubscriber = new Observer <LatLng>() {
        @Override
        public void onCompleted() {
            // The route is drawn only after every point has arrived, so the polyline and bounds
            // are complete when they are read.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    updateMarkers();
                }
            });
        }

        @Override
        public void onError(Throwable e) {
            Log.d("GPS", e.getMessage());
        }

        @Override
        public void onNext(LatLng latLng) {
            polyline.add(latLng);
            builder.include(latLng);
        }
    };

    private void updateMarkers() {
        // If every position had a zero coordinate, nothing was collected; skipping the draw also
        // avoids building bounds from no points, which LatLngBounds.Builder rejects.
        if (polyline.getPoints().size() != 0) {
            polyline.color(Color.RED);
            polyline.width(10);
            polyline.visible(true);
            map.addPolyline(polyline);
            // This check counts trip data entries, not drawn points. The last collected point gets
            // the marker titled "Start" and the first point gets the one titled "End".
            if (_currentTrip.getDatas().size() > 1) {
                LatLng first = polyline.getPoints().get(0);
                LatLng last = polyline.getPoints().get(polyline.getPoints().size() - 1);
                map.addMarker(new MarkerOptions().position(last).title("Start"));
                map.addMarker(new MarkerOptions().position(first).title("End"));
            }
            // The camera fits the whole route with 100 px of padding around it.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
        }
    }

    /**
     * Emits the position of every trip data that has a non-zero location.
     *
     * @param datas the trip data
     * @return an observable of the trip positions
     */

    public Observable <LatLng> updateMap(final BlockingDeque <TripData> datas) {
        // Each subscription walks the deque again. A position is skipped when its latitude or its
        // longitude is exactly 0, so (48.85, 0.0) is dropped as well as (0, 0).
        return Observable.create(new Observable.OnSubscribe <LatLng>() {
            @Override
            public void call(Subscriber <? super LatLng> subscriber) {
                try {
                    for (final TripData data : datas) {
                        if (data.getLocation().getLatitude() != 0 && data.getLocation().getLongitude() != 0)
                            subscriber.onNext(new LatLng(data.getLocation().getLatitude(), data.getLocation().getLongitude()));
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Any exception, for example a data entry without a location, ends the stream
                    // with only its message. onCompleted is then never called, so nothing is drawn
                    // for that trip.
                    subscriber.onError(new Throwable(e.getMessage()));
                }
            }
        });
    }

    private MapFragment getMapFragment() {
        FragmentManager fm;

        Log.d(TAG, "sdk: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "release: " + Build.VERSION.RELEASE);

        // On KitKat and below the map fragment is looked up in the activity's fragment manager,
        // and on later versions in this fragment's child manager. The result is null if no
        // fragment has the map id.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Log.d(TAG, "using getFragmentManager");
            fm = getFragmentManager();
        } else {
            Log.d(TAG, "using getChildFragmentManager");
            fm = getChildFragmentManager();
        }

        return (MapFragment) fm.findFragmentById(R.id.map);
    }
}
