/*
 * Shows a spoken search query with a 2.5-second cancellable countdown, then passes the query to
 * SaveSearchTask when the countdown runs out. The query arrives as the "SEARCH" extra, and without
 * it the activity closes at once. onCreate builds a Wearable GoogleApiClient that onStart connects
 * and onStop disconnects, so the client is connected only while the activity is started. Tapping
 * the timer cancels instead, setting RESULT_CANCELED and closing. A ConfirmationActivity launched
 * through startConfirmation closes this activity when it returns.
 */
package com.alnerio.slater.wear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alnerio.slater.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

public class DelayedConfirmActivity extends Activity implements DelayedConfirmationView.DelayedConfirmationListener {

    DelayedConfirmationView timerView;
    TextView searchTextView;
    TextView stateTextView;

    // Create an instance of GoogleAPIClient.
    GoogleApiClient apiClient = null;
    /**
     * Cleared in onStop; nothing shown in this class sets it to true.
     */
    boolean connected = false;


    private String searchQuery = null;


    /**
     * type picks the confirmation animation and message its text; request code 201 routes the
     * return to onActivityResult, which then finishes this activity.
     */
    final void startConfirmation(int type, String message) {
        Intent startIntent = new Intent (this, ConfirmationActivity.class);
        Bundle args = new Bundle();

        args.putInt("animation_type", type);
        args.putString("message", message);
        startIntent.putExtras(args);

        startActivityForResult(startIntent, 201);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.d ("SLATER", "onActivityResult in DelayedCOnfirm");
        // Any result for request 201 closes this activity whatever its result code, so the
        // confirmation screen is the last thing it shows.
        if (requestCode == 201) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delayed_main);


        timerView = (DelayedConfirmationView) findViewById(R.id.delay);
        searchTextView = (TextView) findViewById(R.id.searchText);
        stateTextView = (TextView) findViewById(R.id.state);

        Log.d ("SLATER", "DelayedConfirm started");

        if (getIntent() != null && getIntent().hasExtra("SEARCH")) {
            searchQuery = getIntent().getStringExtra("SEARCH");
        }

        // With no query there is nothing to save, so the activity ends before the timer or API
        // client is set up; apiClient then stays null, which is why onStart and onStop check it.
        if (searchQuery == null) {
            finish();
        }
        else {
            searchTextView.setText(searchQuery);

            // Set the total time of the delay in milliseconds
            timerView.setTotalTimeMs(2500L);
            // Set a listener to respond to the timer's finished and selected events
            timerView.setListener(this);

            // Start the timer animation
            timerView.start();

            this.apiClient = new GoogleApiClient.Builder (this)
                    .addConnectionCallbacks(new ApiConnectionCallbacks(this))
                    .addOnConnectionFailedListener(new ConnectionFailedListener(this))
                    .addApi(Wearable.API)
                    .build();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d ("SLATER", "onStart()");

        if (this.apiClient != null) {
            this.apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        Log.d ("SLATER", "onStop()");

        if (this.apiClient != null) {
            this.apiClient.disconnect();
        }

        connected = false;

        super.onStop();
    }

    @Override
    public void onTimerFinished(View view) {
        Log.d ("SLATER", "DelayedConfirm finished timer");

        timerView.setEnabled(false);

        stateTextView.setText("Saving...");

        // The save uses the query kept from onCreate; this method does not finish the activity, so
        // "Saving..." stays on screen meanwhile.
        new SaveSearchTask(this).execute(this.searchQuery);
    }

    @Override
    public void onTimerSelected(View view) {
        // A cancel tap returns RESULT_CANCELED, which the caller shows as "Try again".
        setResult(Activity.RESULT_CANCELED);

        Log.d ("SLATER", "DelayedConfirm cancelled");

        timerView.setEnabled(false);

        DelayedConfirmationView v = (DelayedConfirmationView) view;
        // Removing the listener means the view sends no later finished event, so a cancelled query
        // never reaches SaveSearchTask.
        v.setListener(null);

        finish();
    }
}
