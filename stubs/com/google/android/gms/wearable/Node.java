package com.google.android.gms.wearable;

/** Stand-in for a Wearable node (not served). */
public interface Node {
    /**
     * Lacks the getDisplayName and isNearby methods of Play services' Node.
     */
    String getId();
}
