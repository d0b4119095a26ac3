/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor
 * (play-services-maps is not usable here): a marker image, either a bitmap or a drawable
 * resource. Made by BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }
}
