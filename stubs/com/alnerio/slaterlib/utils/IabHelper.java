/*
 * Every listener here is called before the method that takes it returns, while the helper this
 * imitates answers setup, inventory and consumption later, through the store's billing service.
 */
package com.alnerio.slaterlib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Store stand-in (the store's billing service can't be had here). Setup succeeds, the store lists
 * three credit packs and nothing owned, and every purchase fails as not paid: only a test's own
 * call to letPurchasesThroughForTest makes a purchase go through.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final SkuDetails[] STORE = {
		new SkuDetails("slates_simple_20", "20 slates", "$0.99"),
		new SkuDetails("slates_simple_50", "50 slates", "$1.99"),
		new SkuDetails("slates_simple_200", "200 slates", "$4.99")};
	private static boolean purchasesGoThrough = false;
	private final List<Purchase> unconsumed = new ArrayList<Purchase>();

	public IabHelper(Context context) {
	}

	/** For tests only: the stand-in store then takes purchases as paid. */
	static void letPurchasesThroughForTest(boolean paid) {
		purchasesGoThrough = paid;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void dispose() {
	}

	/** The stand-in answers purchases at once and starts no store screen, so no result is its. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * A null moreSkus throws here when querySkuDetails is true, where the helper this imitates
	 * just skips the extra skus.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		for (SkuDetails details : STORE) {
			if (querySkuDetails && moreSkus.contains(details.getSku())) {
				inventory.skuMap.put(details.getSku(), details);
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
		if (!purchasesGoThrough) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Payment not made"), null);
			return;
		}
		Purchase purchase = new Purchase(sku, developerPayload);
		unconsumed.add(purchase);
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean owned = unconsumed.remove(purchase);
		listener.onConsumeFinished(purchase, owned ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume")
				: new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Item not owned"));
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
