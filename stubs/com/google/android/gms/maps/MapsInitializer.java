/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapsInitializer (play-services-maps is not
 * usable here). The plain map stand-in needs no set-up, so there is nothing to initialize.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
