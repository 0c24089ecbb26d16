/*
 * Receives the result of an in-app purchase and decides whether to consume it. A purchase is
 * consumed only when it matches the pending SKU and carries purchaseRequestId as its developer
 * payload. Every other outcome hides the progress indicator and shows an error toast.
 */
package com.alnerio.slaterlib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.alnerio.slaterlib.utils.IabHelper;
import com.alnerio.slaterlib.utils.IabResult;
import com.alnerio.slaterlib.utils.Purchase;

class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener{
	
	final SlaterMain main;
	
	PurchaseFinishedListener (SlaterMain mainIn){
		this.main = mainIn;
	}
	
	/**
	 * The listener for billing purchase completion - this will start the consumption of the
	 * purchased sku if the payment was a success
	 * 
	 */
	public void onIabPurchaseFinished(IabResult result, Purchase purchase){
		
		//Only proceed while the billing helper is available
		if (main.billingHelper != null){
			if (result.isFailure()) {
	            Log.d("SLATER", "Error purchasing: " + result.getMessage());
	            main.showPurchaseProgress(false);
	            main.queryInventory();
	            Toast.makeText(main, "Error purchasing: " + result, Toast.LENGTH_LONG).show();
	            try{
	    			main.analyticsTracker.trackEvent("BuyCredit", "purchasefailed", null, 0);
	    		} catch (Exception e) {}
			} else if (purchase.getSku().equals(main.pendingSku.getSku())) {
				// A payload that differs from main.purchaseRequestId is refused and left
				// unconsumed.
				if (purchase.getDeveloperPayload().equals(main.purchaseRequestId)){
					Log.d("SLATER", "Purchase finished OK - start consume");
					
					//Turn off the out of credit warning
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
			        // Clears the out-of-credit flag in the default preferences before consumption
			        // starts.
			        prefs.edit().putBoolean("outofcredit", false).commit();
					// Progress is not hidden on this path; that is left to the consume callback.
					main.billingHelper.consumeAsync(purchase, main.consumeListener);
				} else {
					Log.d("SLATER", "Error purchasing: Unauthorised to purchase");
		            main.showPurchaseProgress(false);				
		            Toast.makeText(main, "Error purchasing: Unauthorised to purchase", Toast.LENGTH_LONG).show();
				}
	        } else {	

				// This branch is reached when the purchased SKU differs from the pending one.
				Toast.makeText(main, "Error purchasing: Unknown", Toast.LENGTH_LONG).show();	
				main.showPurchaseProgress(false);		        
	        }
		}		
	}
}
