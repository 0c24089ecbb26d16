/*
 * Shows text behind a success or failure mark and finishes after a second, where the library's
 * activity plays an animation.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the wearable UI library's ConfirmationActivity (not served): shows the message
 * with a mark for the animation type for a moment, then finishes.
 */
public class ConfirmationActivity extends Activity {
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int FAILURE_ANIMATION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean success = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION) == SUCCESS_ANIMATION;
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(24);
        view.setText((success ? "\u2713 " : "\u2717 ") + getIntent().getStringExtra(EXTRA_MESSAGE));
        setContentView(view);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }
}
