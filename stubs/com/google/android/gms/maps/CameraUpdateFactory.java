/*
 * Stand-in for Google Maps (com.google.android.gms.maps), a map renderer that no registry serves:
 * it draws nothing and only keeps what the app gives it, with the members that the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate();
    }
}
