package com.google.android.gms.common;

/** Stand-in for Google Play services' connection result (not served): carries nothing. */
public class ConnectionResult {
}
