/*
 * Robolectric tests of buying credit from SlaterMain's buy menu, against an IabHelper whose static
 * switch decides whether a purchase is paid. openPurchaseDialog clicks the menu item and idles the
 * main looper so the dialog exists; choose picks a row, presses a button and idles again, so work
 * the click posts has run before the assertions. The @After method turns the switch off again
 * because it is static and would otherwise leak a paid store into the next test.
 */
package com.alnerio.slaterlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.alnerio.slaterlib.R;
import com.alnerio.slaterlib.SlaterMain;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying credit through the purchase dialog, with the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @After
    public void unpaidAgain() {
        IabHelper.letPurchasesThroughForTest(false);
    }

    static AlertDialog openPurchaseDialog(SlaterMain main) {
        shadowOf(main).clickMenuItem(R.id.menu_buy);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void choose(AlertDialog dialog, int row, int button) {
        shadowOf(dialog).clickOnItem(row);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidPurchaseAddsNoCredit() {
        SlaterMain main = Robolectric.buildActivity(SlaterMain.class).setup().get();
        AlertDialog dialog = openPurchaseDialog(main);
        // The three packs' titles with prices, then the upgrade row; the row indices used below
        // depend on this order.
        assertEquals(Arrays.asList("20 slates $0.99", "50 slates $1.99", "200 slates $4.99", "Upgrade to SLater Pro"),
                Arrays.asList(shadowOf(dialog).getItems()));
        choose(dialog, 0, DialogInterface.BUTTON_POSITIVE);
        // An unpaid purchase must show an error toast and add no credit.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        assertEquals(0, SlaterMain.getRemainingCredit(main));
    }

    @Test
    public void paidPurchaseAddsTheCreditOfThePack() {
        IabHelper.letPurchasesThroughForTest(true);
        SlaterMain main = Robolectric.buildActivity(SlaterMain.class).setup().get();
        // Set beforehand so the test can see a purchase clear it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("outofcredit", true).commit();
        choose(openPurchaseDialog(main), 0, DialogInterface.BUTTON_POSITIVE);

        // Row 0 is the 20-slate pack: credit becomes 20, the flag clears, the service is started,
        // the dialog closes and the credit label shows the new amount.
        assertEquals(20, SlaterMain.getRemainingCredit(main));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("outofcredit", true));
        assertEquals("com.alnerio.slater.SlaterService", shadowOf(main.getApplication()).getNextStartedService().getAction());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("Remaining credit: 20", ((android.widget.TextView) main.findViewById(R.id.credit)).getText().toString());
    }

    @Test
    public void upgradeRowOpensTheStorePage() {
        SlaterMain main = Robolectric.buildActivity(SlaterMain.class).setup().get();
        AlertDialog dialog = openPurchaseDialog(main);
        shadowOf(dialog).clickOnItem(3);
        // Selecting the upgrade row must relabel the positive button before it is pressed.
        assertEquals("Upgrade", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        choose(dialog, 3, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page of the Pro app is opened by a market URI.
        assertEquals("market://details?id=com.alnerio.slaterpro", store.getDataString());

    }
}
