/*
 * Sets the connected flag of DelayedConfirmActivity, which SaveSearchTask reads before it asks for
 * nodes: true once the client connects, false when the connection is suspended.
 */
package com.alnerio.slater.wear;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

/** Keeps the activity's connected flag in step with the API client. */
class ApiConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    final DelayedConfirmActivity activity;

    ApiConnectionCallbacks(DelayedConfirmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        activity.connected = true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended client counts as down until onConnected runs again.
        activity.connected = false;
    }
}
