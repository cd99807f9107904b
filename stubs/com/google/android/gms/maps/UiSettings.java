/*
 * Stand-in for Google Maps (com.google.android.gms.maps), a map renderer that no registry serves:
 * it draws nothing and only keeps what the app gives it, with the members that the app calls.
 */
package com.google.android.gms.maps;

public class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
