/*
 * No countdown ring is drawn while the timer runs, unlike the library's view, which shows its
 * progress.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the wearable UI library's DelayedConfirmationView (not served): after start() it
 * counts down the total time and calls onTimerFinished, or onTimerSelected when tapped first.
 */
public class DelayedConfirmationView extends CircledImageView {
    private long totalTimeMs;
    private DelayedConfirmationListener listener;
    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                removeCallbacks(timeUp);
                if (listener != null) {
                    listener.onTimerSelected(view);
                }
            }
        });
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void start() {
        removeCallbacks(timeUp);
        postDelayed(timeUp, totalTimeMs);
    }

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }
}
