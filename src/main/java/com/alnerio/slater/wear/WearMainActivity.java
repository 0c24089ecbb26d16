/*
 * Runs the voice-to-search flow on the watch: speech recognition opens as soon as the activity is
 * created, and its own views are hidden meanwhile. The first recognized phrase goes to
 * DelayedConfirmActivity as the "SEARCH" extra. When that activity returns, the status text shows
 * "Add another" on RESULT_OK or "Try again" otherwise, and the views come back. A failed or
 * cancelled recognition also shows "Try again". In onActivityResult, request code 0 marks speech
 * results and 100 marks confirmation results.
 */
package com.alnerio.slater.wear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.view.CircledImageView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alnerio.slater.R;

import java.util.List;

public class WearMainActivity extends Activity {
    private TextView statusText;
    private TextView titleText;

    /**
     * Wired in onCreate to a ButtonClickListener that is given this activity.
     */
    CircledImageView button;

    private void startSearch(String query) {
        Log.d ("SLATER", "startSearch(): " + query);

        Intent startIntent = new Intent (this, DelayedConfirmActivity.class);
        startIntent.putExtra("SEARCH", query);

        // Request code 100 routes the confirmation's result to the second branch of
        // onActivityResult.
        startActivityForResult(startIntent, 100);
    }

    private void displaySpeechRecognizer() {
        Log.d ("SLATER", "displaySpeechRecognizer");
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Display a hint to the user about what he should say.
        intent.putExtra("android.speech.extra.PROMPT", "Search Later for what?");
        // The free-form model accepts any phrase rather than a fixed set of commands.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // Start the Voice recognizer activity for the result.
        startActivityForResult(intent, 0);
    }

    void startVoiceInput () {
        displaySpeechRecognizer();

        // The views stay hidden until onActivityResult makes them visible again.
        setViewsVisibility(View.INVISIBLE);
    }

    /**
     * Applies one visibility value to the button, status and title together, so they always show
     * and hide as a group.
     */
    void setViewsVisibility (int visibility) {
        button.setVisibility(visibility);
        statusText.setVisibility(visibility);
        titleText.setVisibility(visibility);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.d ("SLATER", "onActivityResult");

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                List<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first entry of the result list, the recognizer's top match, is
                // searched; any other matches are ignored.
                startSearch (heard.get(0));
            }
            else {
                statusText.setText("Try again");
                setViewsVisibility(View.VISIBLE);
            }
        }
        else if (requestCode == 100) {
            Log.d ("SLATER", "Come back from confirmation");

            // Only a query SaveSearchTask sent sets RESULT_OK; a cancel tap returns RESULT_CANCELED.
            if (resultCode == RESULT_OK) {
                statusText.setText("Add another");
            }
            else {
                statusText.setText("Try again");
            }
            setViewsVisibility(View.VISIBLE);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d ("SLATER", "onCreate()");

        setContentView(R.layout.activity_wear_main);

        statusText = (TextView) findViewById(R.id.text);
        titleText = (TextView) findViewById(R.id.title);
        button = (CircledImageView) findViewById(R.id.button);

        button.setOnClickListener(new ButtonClickListener(this));

        // Voice input starts at once, so the user reaches the recognizer without a tap.
        startVoiceInput();
    }
}
