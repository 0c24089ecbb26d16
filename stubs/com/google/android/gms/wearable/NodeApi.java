package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.List;

/** Stand-in for the Wearable node API (not served). */
public interface NodeApi {
    /**
     * Play services' NodeApi also offers getLocalNode.
     */
    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);

    interface GetConnectedNodesResult {
        List<Node> getNodes();
    }
}
