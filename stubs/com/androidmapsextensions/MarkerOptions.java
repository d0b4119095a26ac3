/*
 * Stand-in for android-maps-extensions' com.androidmapsextensions.MarkerOptions (library not
 * served; it needs Google Maps): what a marker starts with, including the extension's data object
 * and cluster group.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

/**
 * Chained setters record a marker's position, texts, icon, draggability, data object and cluster
 * group in package fields, each returning this.
 */
public final class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    Object data;
    BitmapDescriptor icon;
    boolean draggable;
    int clusterGroup;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions data(Object data) {
        this.data = data;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions clusterGroup(int clusterGroup) {
        this.clusterGroup = clusterGroup;
        return this;
    }
}
