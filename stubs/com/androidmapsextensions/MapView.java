/*
 * Stand-in for android-maps-extensions' com.androidmapsextensions.MapView (library not served; it
 * needs Google Maps): the plain Google Maps MapView stand-in, usable from layouts.
 */
package com.androidmapsextensions;

import android.content.Context;
import android.util.AttributeSet;

public class MapView extends com.google.android.gms.maps.MapView {

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
