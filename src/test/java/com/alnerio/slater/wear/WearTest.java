/*
 * Drives the watch flow with Robolectric: launch, answer the speech recognizer, run the countdown
 * activity until it starts a confirmation, then check the result. Each helper feeds the next.
 * answer returns the intent the watch starts after hearing a query, and that intent builds
 * DelayedConfirmActivity. confirmation advances the clock past the countdown and polls for the
 * confirmation it starts. In the success case the phone-side WearableListener service is started
 * by hand and must leave exactly one slate holding the query. Each test ends by passing
 * DelayedConfirmActivity's result code back to the watch's main activity and reading the status
 * text.
 */
package com.alnerio.slater.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.wearable.activity.ConfirmationActivity;
import android.widget.TextView;
import com.alnerio.slater.R;
import com.alnerio.slaterlib.SlateData;
import com.alnerio.slaterlib.SlaterMain;
import com.alnerio.slaterlib.WearableListener;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The watch app: voice, countdown, sending the query to the phone. */
@RunWith(RobolectricTestRunner.class)
public class WearTest {

    /**
     * The target is named by the package string "com.alnerio.slater", so the intent matches the
     * launcher entry of that package.
     */
    static WearMainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.alnerio.slater", WearMainActivity.class.getName());
        return Robolectric.buildActivity(WearMainActivity.class, launcher).setup().get();
    }

    /** The recognizer the watch opened answers, as the host does */
    static Intent answer(WearMainActivity main, String heard) {
        // Takes the recognizer request that launch left pending; taking it removes it, so the next
        // call sees whatever the watch starts after this one.
        ShadowActivity.IntentForResult recognizer = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        // A null query stands for hearing nothing: a cancel with no data, after which the watch
        // starts nothing, so null is returned.
        if (heard == null) {
            shadowOf(main).receiveResult(recognizer.intent, Activity.RESULT_CANCELED, null);
            return null;
        }
        // A one-element EXTRA_RESULTS list with RESULT_OK; the intent the watch then starts for a
        // result carries the query as the SEARCH extra.
        shadowOf(main).receiveResult(recognizer.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(heard))));
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static String status(WearMainActivity main) {
        // The tests expect this text to read "Add another" after a send and "Try again" after a
        // cancel or a failure.
        return ((TextView) main.findViewById(R.id.text)).getText().toString();
    }

    /** The countdown runs out; the confirmation SaveSearchTask starts from its own thread */
    static Intent confirmation(DelayedConfirmActivity delayed) throws InterruptedException {
        // 2500 ms of looper time runs out the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent confirmation = null;
        // The confirmation comes from another thread, so one idle may come too early. Each pass
        // sleeps 20 ms of real time, idles to run what that thread posted, and checks again. After
        // 100 passes, about two seconds, it gives up and returns null.
        for (int i = 0; i < 100 && confirmation == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(delayed).getNextStartedActivityForResult();
            confirmation = started == null ? null : started.intent;
        }
        return confirmation;
    }

    @Test
    public void spokenQueryIsSentToThePhoneWhenTheTimeRunsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WearMainActivity main = launch();
        Intent confirm = answer(main, "blue whale");
        assertEquals("blue whale", confirm.getStringExtra("SEARCH"));
        // DelayedConfirmActivity is built from the very intent the watch started, as the system
        // would start it.
        DelayedConfirmActivity delayed = Robolectric.buildActivity(DelayedConfirmActivity.class, confirm).setup().get();
        assertEquals("blue whale", ((TextView) delayed.findViewById(R.id.searchText)).getText().toString());

        Intent confirmation = confirmation(delayed);
        // The default of 0 makes a missing animation extra fail the comparison.
        assertEquals(ConfirmationActivity.SUCCESS_ANIMATION, confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        ConfirmationActivity shown = Robolectric.buildActivity(ConfirmationActivity.class, confirmation).setup().get();
        // A second of looper time lets the confirmation finish itself after its animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown.isFinishing());
        // Handing the confirmation's result back is what makes DelayedConfirmActivity finish.
        shadowOf(delayed).receiveResult(confirmation, Activity.RESULT_OK, null);
        assertTrue(delayed.isFinishing());

        // the phone side: the message starts the app's own listener service
        Intent message = shadowOf(app).getNextStartedService();
        assertEquals(WearableListener.class.getName(), message.getComponent().getClassName());
        Robolectric.buildService(WearableListener.class, message).create().startCommand(0, 1);
        // After the message the slates root holds exactly one folder, so list()[0] names the new
        // slate; loadResults reads it from disk before getText.
        SlateData slate = new SlateData(new File(SlaterMain.getSlatesRootPath(app)).list()[0], app);
        slate.loadResults();
        assertEquals("blue whale", slate.getText());

        // A successful send leaves a result code that turns the status into "Add another".
        shadowOf(main).receiveResult(confirm, shadowOf(delayed).getResultCode(), null);
        assertEquals("Add another", status(main));
    }

    @Test
    public void aQueryNotSentComesBackToTryAgain() throws Exception {
        WearMainActivity main = launch();
        Intent confirm = answer(main, "blue whale");
        DelayedConfirmActivity delayed = Robolectric.buildActivity(DelayedConfirmActivity.class, confirm).setup().get();
        // Clearing connected before the countdown ends sends the save down the failure path: a
        // failure animation with the not_saved message and no service started.
        delayed.connected = false;
        Intent confirmation = confirmation(delayed);
        assertEquals(ConfirmationActivity.FAILURE_ANIMATION, confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        assertEquals(delayed.getString(R.string.not_saved), confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
        shadowOf(delayed).receiveResult(confirmation, Activity.RESULT_OK, null);
        assertTrue(delayed.isFinishing());
        // No started service means nothing reached the phone side.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        shadowOf(main).receiveResult(confirm, shadowOf(delayed).getResultCode(), null);
        assertEquals("Try again", status(main));
    }

    @Test
    public void tappingTheTimerCancels() {
        WearMainActivity main = launch();
        Intent confirm = answer(main, "blue whale");
        DelayedConfirmActivity delayed = Robolectric.buildActivity(DelayedConfirmActivity.class, confirm).setup().get();
        // A click on the delay view finishes the activity at once.
        delayed.findViewById(R.id.delay).performClick();
        assertTrue(delayed.isFinishing());
        // Another 2500 ms afterwards shows the countdown was stopped too: no confirmation and no
        // service appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(shadowOf(delayed).getNextStartedActivityForResult());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        shadowOf(main).receiveResult(confirm, shadowOf(delayed).getResultCode(), null);
        assertEquals("Try again", status(main));
    }

    @Test
    public void noResultLeavesTryAgainAndTheButtonListensAgain() {
        WearMainActivity main = launch();
        // A cancel leaves "Try again" with the button visible, and a click on the button starts a
        // new recognizer request.
        answer(main, null);
        assertEquals("Try again", status(main));
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.button).getVisibility());
        main.findViewById(R.id.button).performClick();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }
}
