package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the result code that means the services
 * are ready.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
