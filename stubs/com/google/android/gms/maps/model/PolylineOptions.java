/*
 * Stand-in for Google Maps (com.google.android.gms.maps), a map renderer that no registry serves:
 * it draws nothing and only keeps what the app gives it, with the members that the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        return this;
    }
}
