/*
 * Stand-in for android-maps-extensions' com.androidmapsextensions.OnMapReadyCallback (library not
 * served; it needs Google Maps).
 */
package com.androidmapsextensions;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
