/*
 * Runs the network check and slate scan off the main thread. It loops while the service asks for a
 * restart, then ends the tracker session, marks the service as not started and stops it.
 */
package com.alnerio.slaterlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
 * A thread to wait for the network to appear (with connectivity) and then to scan all active slates
 */
class NetworkWaitThread extends Thread {
  final SlaterService service;

  NetworkWaitThread(SlaterService service) {
    this.service = service;
  }

  @Override
  public void run() {
    do {
      // Cleared before each pass so that a restart request made during scanSlates sets it again
      // and forces another pass; the loop always runs at least once.
      service.restartPending = false;
      ConnectivityManager connections = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = connections.getActiveNetworkInfo();
      // Without an active connected network the pass scans nothing, and the loop ends unless a
      // restart was requested.
      boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
      if (isConnected) {
        service.scanSlates();
      }
    } while (service.restartPending);
    /* The thread is about to end, so stop the service */
    try
    {
      service.tracker.endSession();
    }
    catch(Exception anError)
    {
    }
    // The flag is cleared before stopSelf so the service is no longer marked as started once it
    // stops.
    service.started = false;
    service.stopSelf();
  }
}
