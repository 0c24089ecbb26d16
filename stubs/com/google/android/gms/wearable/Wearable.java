package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play services' Wearable API (not served). The only node is this device, and
 * a message sent to it starts this app's own WearableListenerService with the message.
 */
public class Wearable {
    static final String EXTRA_PATH = "wearable.path";
    static final String EXTRA_DATA = "wearable.data";
    private static final Node THIS_DEVICE = () -> "local";

    /**
     * A plain object, unlike Play services' Api type.
     */
    public static final Object API = new Object();

    /**
     * Lists this device while the client is connected, whereas Play services lists only the other
     * connected devices, never the local one.
     */
    public static final NodeApi NodeApi = client -> () -> () -> {
        List<Node> nodes = client.isConnected() ? Collections.singletonList(THIS_DEVICE) : Collections.<Node>emptyList();
        return nodes;
    };

    public static final MessageApi MessageApi = (client, nodeId, path, data) -> {
        Context context = client.getContext();
        Intent intent = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setPackage(context.getPackageName());
        ResolveInfo listener = context.getPackageManager().resolveService(intent, 0);
        boolean sent = client.isConnected() && THIS_DEVICE.getId().equals(nodeId) && listener != null;
        if (sent) {
            intent.setClassName(context.getPackageName(), listener.serviceInfo.name);
            context.startService(intent.putExtra(EXTRA_PATH, path).putExtra(EXTRA_DATA, data));
        }
        Status status = new Status(sent);
        return () -> () -> status;
    };
}
