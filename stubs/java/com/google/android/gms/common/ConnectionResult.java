package com.google.android.gms.common;

/**
 * Stand-in for the push service's result codes (Google Play services, which can't be had here).
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
