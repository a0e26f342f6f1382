package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiAvailability. The stand-in services are built into
 * the program, so they are always there.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability s_cInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return s_cInstance;
    }

    public int isGooglePlayServicesAvailable(Context cContext) {
        return ConnectionResult.SUCCESS;
    }
}
