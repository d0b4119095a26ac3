/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapView (play-services-maps is not usable
 * here): a plain FrameLayout area whose GoogleMap exists from onCreate on.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap mMap;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mMap == null)
            mMap = new GoogleMap();
    }

    /**
     * Lifecycle calls that the real view needs forwarded; the plain area has nothing to start or release.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /**
     * The map, or null before onCreate.
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
