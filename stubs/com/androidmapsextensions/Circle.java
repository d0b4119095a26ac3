/*
 * Stand-in for android-maps-extensions' com.androidmapsextensions.Circle (library not served; it
 * needs Google Maps): a circle added to the plain GoogleMap stand-in, holding its options as set.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

public final class Circle {

    private LatLng mCenter;
    private double mRadius;
    private final int mStrokeColor;
    private final int mFillColor;
    private boolean mVisible;
    private final float mStrokeWidth;

    Circle(CircleOptions options) {
        mCenter = options.center;
        mRadius = options.radius;
        mStrokeColor = options.strokeColor;
        mFillColor = options.fillColor;
        mVisible = options.visible;
        mStrokeWidth = options.strokeWidth;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    /**
     * In meters.
     */
    public void setRadius(double radius) {
        mRadius = radius;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
