/*
 * Clears the flag SaveSearchTask checks, so after a failed connection the task sends nothing and
 * shows the failure animation with the not-saved text.
 */
package com.alnerio.slater.wear;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/** A failed connection leaves the activity unconnected. */
class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
    final DelayedConfirmActivity activity;

    ConnectionFailedListener(DelayedConfirmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        activity.connected = false;
    }
}
