/*
 * Stand-in for Google Maps (com.google.android.gms.maps), a map renderer that no registry serves:
 * it draws nothing and only keeps what the app gives it, with the members that the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /** A tap on the my-location button; false when the listener leaves it to the default move. */
    public boolean clickMyLocationButton() {
        return myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
    }

    public void animateCamera(CameraUpdate update) {
    }

    public void clear() {
        polylines.clear();
        markers.clear();
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    /** What was drawn, for a run to see. */
    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }
}
