/*
 * Stand-in for android-maps-extensions' com.androidmapsextensions.Marker (library not served; it
 * needs Google Maps): a marker kept by the plain GoogleMap stand-in, holding its options and the
 * extension's data object. The stand-in does no clustering, so no marker is a cluster.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public final class Marker {

    private final GoogleMap mMap;
    private LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final Object mData;
    private BitmapDescriptor mIcon;
    private final boolean mDraggable;
    private final int mClusterGroup;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1f;

    Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.position;
        mTitle = options.title;
        mSnippet = options.snippet;
        mData = options.data;
        mIcon = options.icon;
        mDraggable = options.draggable;
        mClusterGroup = options.clusterGroup;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) mData;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public boolean isCluster() {
        return false;
    }

    /**
     * Shows this marker's info window in the map's area, made by the map's InfoWindowAdapter.
     */
    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }
}
