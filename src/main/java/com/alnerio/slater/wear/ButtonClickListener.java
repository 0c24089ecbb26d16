/*
 * Forwards every click to the activity given at construction; which view was clicked is never
 * looked at.
 */
package com.alnerio.slater.wear;

import android.view.View;

/** A tap on the button starts voice input again. */
class ButtonClickListener implements View.OnClickListener {
    final WearMainActivity activity;

    ButtonClickListener(WearMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startVoiceInput();
    }
}
