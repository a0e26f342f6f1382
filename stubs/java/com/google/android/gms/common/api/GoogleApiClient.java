package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' GoogleApiClient: the connection handle that GameHelper
 * hands out and the games calls take. The stand-in services keep their data in the process, so
 * the handle carries nothing.
 */
public class GoogleApiClient {
}
