/*
 * Runs off the main thread: asks the API client for the connected nodes and sends one message to
 * each, blocking on every await. Back on the main thread it sets the activity's result and starts
 * its confirmation with the outcome.
 */
package com.alnerio.slater.wear;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.wearable.activity.ConfirmationActivity;

import com.alnerio.slater.R;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

/**
 * Sends the query to each connected node on the path "start/search", where the phone adds it as
 * a slate, then shows the confirmation. A sent query returns RESULT_OK, which the watch's main
 * screen shows as "Add another".
 */
class SaveSearchTask extends AsyncTask<String, Void, Boolean> {
    final DelayedConfirmActivity activity;

    SaveSearchTask(DelayedConfirmActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(String... queries) {
        boolean sent = false;
        if (activity.connected) {
            for (Node node : Wearable.NodeApi.getConnectedNodes(activity.apiClient).await().getNodes()) {
                // The |= makes one accepted send enough: with two nodes where only the second
                // succeeds, sent ends true. Only the first query is sent, as bytes in the
                // platform's default charset.
                sent |= Wearable.MessageApi.sendMessage(activity.apiClient, node.getId(), "start/search",
                        queries[0].getBytes()).await().getStatus().isSuccess();
            }
        }
        return sent;
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        // A failed send leaves the activity's result as it was.
        if (sent) {
            activity.setResult(Activity.RESULT_OK);
        }
        activity.startConfirmation(sent ? ConfirmationActivity.SUCCESS_ANIMATION : ConfirmationActivity.FAILURE_ANIMATION,
                activity.getString(sent ? R.string.saved : R.string.not_saved));
    }
}
