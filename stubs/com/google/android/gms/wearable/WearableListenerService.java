package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Wearable listener service (not served). The stand-in MessageApi starts it with
 * the message's path and data, and it hands them to onMessageReceived.
 */
public abstract class WearableListenerService extends Service {
    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder; Play services' version returns one and gets messages through binding,
        // not onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(Wearable.EXTRA_PATH)) {
            onMessageReceived(new MessageEvent(intent.getStringExtra(Wearable.EXTRA_PATH),
                    intent.getByteArrayExtra(Wearable.EXTRA_DATA)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
