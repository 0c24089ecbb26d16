/*
 * Launches an activity the way the home-screen launcher does and lets the main looper settle. It
 * then draws the window's decor view into an ARGB_8888 bitmap and writes it as a PNG. The phone
 * case wraps the launch in SearchEngineStandIn start and stop, so the engines run only while its
 * screen is taken. The watch case first answers the speech request the activity starts on launch,
 * so the screen shows the state after no result. The class-level config fixes the screen at
 * 360x640 dp, xhdpi, with native graphics.
 */
package com.alnerio.slater;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import com.alnerio.slater.wear.WearMainActivity;
import com.alnerio.slaterlib.SlaterMain;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.SearchEngineStandIn;

/**
 * The README's start commands (not part of the test run): each launches a program from the
 * manifest as the launcher does, on Robolectric as the host, and writes its screen to
 * target/screens/. Run: mvn -B -ntp test -Dtest=StartApps#phone (or #watch).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApps {

    /**
     * Aims an ACTION_MAIN/CATEGORY_LAUNCHER intent at the given class and runs the activity
     * through setup(), which is create, start and resume, returning the live instance.
     */
    static Activity launch(Class<? extends Activity> activity) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), activity.getName());
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    static void screen(Activity activity, String name) throws Exception {
        // Idling first runs the posts queued by launch, such as layout, so the decor view has its
        // real width and height; with a zero size createBitmap would throw.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The relative path resolves against the working directory, so under Maven the file lands
        // in the module's target/screens.
        File png = new File("target/screens", name + ".png");
        // mkdirs creates the folder on the first run; on later runs it returns false because the
        // folder exists, and that is ignored.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // compress returns false when it cannot encode, and the assert turns that into a
            // failure instead of an empty file; PNG is lossless, so the quality of 100 has no
            // effect.
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    @Test
    public void phone() throws Exception {
        SearchEngineStandIn engines = SearchEngineStandIn.start();
        try {
            screen(launch(SlaterMain.class), "phone");
        } finally {
            engines.stop();
        }
    }

    @Test
    public void watch() throws Exception {
        Activity watch = launch(WearMainActivity.class);
        // the host's speech recognizer answers with no result
        Intent recognizer = shadowOf(watch).getNextStartedActivityForResult().intent;
        // The assert checks that the pending request really is speech recognition before it is
        // answered.
        assertTrue(RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(recognizer.getAction()));
        shadowOf(watch).receiveResult(recognizer, Activity.RESULT_CANCELED, null);
        screen(watch, "watch");
    }
}
