package com.alnerio.slaterlib;

import android.util.Log;
import android.widget.Toast;

import com.alnerio.slaterlib.utils.IabHelper;
import com.alnerio.slaterlib.utils.IabResult;
import com.alnerio.slaterlib.utils.Purchase;
import com.alnerio.slaterlib.utils.SkuDetails;

class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener{

	final SlaterMain main;

	ConsumeFinishedListener(SlaterMain mainIn){
		this.main = mainIn;
	}
	
	/**
	 * The listener for consumption of a purchase of credits - this will ensure the credits
	 * purchased are added to the user's account.
	 * 
	 */
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		
		//If we succeed on the transaction then add the credit and update the inventory
		if (result.isSuccess()) {
			Log.d("SLATER", "Consumption successful. ");
			
			// The credit amount depends only on the purchased sku id.
			int creditAwarded = SkuDetails.getCreditFromSku(purchase.getSku());
			SlaterMain.addCredit(main, creditAwarded);
			
			if (main.billingHelper != null){
				//first update the remaining SKUs
				main.queryInventory();
			}

			try{
				main.analyticsTracker.trackEvent("BuyCredit", "consumptionsuccess", null, 0);
			} catch (Exception e) {}
		
		} else {
			try{
				main.analyticsTracker.trackEvent("BuyCredit", "consumptionfailed", null, 0);
			} catch (Exception e) {}
			Toast.makeText(main, "Error using purchased credit: "+result.getMessage(), Toast.LENGTH_SHORT).show();
		}
		
		// Cleared after success and failure alike, so the next purchase starts with no pending
		// sku.
		main.pendingSku = null;

		// Counter refresh, service start and hiding progress are skipped once the billing helper
		// is gone.
		if (main.billingHelper != null){
			//Now we can finally update the counter
			main.updateRemainingCredit();

			SlaterMain.startSlaterService(main);
			main.showPurchaseProgress(false);
			Log.d("SLATER", "End consumption flow.");
		}	
	}
}
