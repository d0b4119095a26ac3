/*
 * Stand-in for android-maps-extensions' com.androidmapsextensions.CircleOptions (library not
 * served; it needs Google Maps).
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stroke width and stroke color start at 0 in this stub, unlike Google Maps, whose defaults are 10
 * pixels and black.
 */
public final class CircleOptions {

    LatLng center;
    double radius;
    int strokeColor;
    int fillColor;
    boolean visible = true;
    float strokeWidth;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }
}
