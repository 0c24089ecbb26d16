package com.alnerio.slaterlib;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        SlaterMain main = Robolectric.buildActivity(SlaterMain.class).setup().get();
        assertEquals(main.getString(R.string.remaining_credit, 0), ((TextView) main.findViewById(R.id.credit)).getText().toString());
    }
}
