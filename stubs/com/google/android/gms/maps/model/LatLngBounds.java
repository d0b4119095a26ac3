/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.LatLngBounds (play-services-maps is
 * not usable here): the box between a south-west and a north-east corner.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    private final LatLng southwest;
    private final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * The middle of the box; a box crossing the 180th meridian (west edge east of the east edge)
     * is measured across it.
     */
    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2;
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (west > east)
            east += 360;
        double lng = (west + east) / 2;
        if (lng >= 180)
            lng -= 360;
        return new LatLng(lat, lng);
    }
}
