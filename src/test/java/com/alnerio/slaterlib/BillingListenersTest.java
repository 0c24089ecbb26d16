/*
 * Exercises the branches of the billing listeners on a real SlaterMain. Cancel in the buy dialog
 * resets selectedOption to -1 and drops purchaseDialog. PurchaseFinishedListener rejects a
 * purchase whose request id or sku doesn't match purchaseRequestId and pendingSku, each with its
 * own toast. ConsumeFinishedListener on a failed consume adds no credit and clears pendingSku.
 * SkuDetails.getCreditFromSku reads 200 from "slates_simple_200" and gives 0 for names without a
 * trailing number.
 */
package com.alnerio.slaterlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import com.alnerio.slaterlib.utils.IabResult;
import com.alnerio.slaterlib.utils.Purchase;
import com.alnerio.slaterlib.utils.SkuDetails;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The branches of the billing listeners. */
@RunWith(RobolectricTestRunner.class)
public class BillingListenersTest {

    @Test
    public void cancelClearsTheChoice() {
        SlaterMain main = Robolectric.buildActivity(SlaterMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_buy);
        // Choosing item 1 sets selectedOption to 1; after the negative button, idling runs the
        // dismissal work that resets it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, main.selectedOption);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, main.selectedOption);
        assertNull(main.purchaseDialog);
    }

    @Test
    public void aPurchaseThatDoesNotMatchTheRequestAddsNothing() {
        SlaterMain main = Robolectric.buildActivity(SlaterMain.class).setup().get();
        // Sets by hand the state the buy flow would record: the first listed sku as pending and
        // "request-1" as the request id.
        main.pendingSku = main.skuList.get(0);
        main.purchaseRequestId = "request-1";
        PurchaseFinishedListener listener = new PurchaseFinishedListener(main);
        // A purchase carrying "request-2" fails the id check, so the toast reads "Unauthorised to
        // purchase".
        listener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("slates_simple_20", "request-2"));
        assertEquals("Error purchasing: Unauthorised to purchase", ShadowToast.getTextOfLatestToast());
        // The id matches this time but the sku is "slates_simple_50", so the toast reads
        // "Unknown".
        listener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("slates_simple_50", "request-1"));
        assertEquals("Error purchasing: Unknown", ShadowToast.getTextOfLatestToast());
        // a purchase the store does not hold fails to consume
        new ConsumeFinishedListener(main).onConsumeFinished(new Purchase("slates_simple_20", "request-1"), new IabResult(6, "Item not owned"));
        // Response 6 is a failed consume, so credit stays 0, and pendingSku is still cleared.
        assertEquals(0, SlaterMain.getRemainingCredit(main));
        assertNull(main.pendingSku);
    }

    @Test
    public void onlySkusThatGiveCreditAreListed() {
        assertEquals(200, SkuDetails.getCreditFromSku("slates_simple_200"));
        assertEquals(0, SkuDetails.getCreditFromSku("slates_pro"));
        assertEquals(0, SkuDetails.getCreditFromSku("slates_simple_x"));
        SlaterMain main = Robolectric.buildActivity(SlaterMain.class).setup().get();
        // Three skus give credit, and only those are listed.
        assertEquals(3, main.skuList.size());
        // Buy with nothing chosen does nothing
        main.selectedOption = -1;
        // With no option chosen the positive button returns before setting pendingSku; the null
        // dialog goes unused on that path.
        new BuyButtonListener(main).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertNull(main.pendingSku);
    }
}
