/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (play-services-maps is not
 * usable here): a marker kept by the plain GoogleMap stand-in.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final BitmapDescriptor mIcon;

    /**
     * Used by the GoogleMap stand-in's addMarker.
     */
    public Marker(MarkerOptions options) {
        mPosition = options.position;
        mTitle = options.title;
        mSnippet = options.snippet;
        mIcon = options.icon;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }
}
