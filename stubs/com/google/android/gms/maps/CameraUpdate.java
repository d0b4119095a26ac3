/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (play-services-maps is not
 * usable here): a camera move, made by CameraUpdateFactory and applied by GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition toPosition() {
        return new CameraPosition(mTarget, mZoom);
    }
}
