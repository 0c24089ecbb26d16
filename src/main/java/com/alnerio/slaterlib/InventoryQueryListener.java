package com.alnerio.slaterlib;

import android.util.Log;

import com.alnerio.slaterlib.utils.IabHelper;
import com.alnerio.slaterlib.utils.IabResult;
import com.alnerio.slaterlib.utils.Inventory;
import com.alnerio.slaterlib.utils.SkuDetails;

import java.util.List;

class InventoryQueryListener implements IabHelper.QueryInventoryFinishedListener{

	final SlaterMain main;
	
	InventoryQueryListener(SlaterMain mainIn){
		this.main = mainIn;
	}
	
	/**
	 * The listener for "query inventory" - this will determine if the user has any pending purchases
	 * that we need to consume, if so it will start the consumption of all pending purchases. It
	 * will also update the list of in app purchases to be displayed to the user.
	 * 
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result,
			Inventory inventory) {
		
		//Only proceed while the billing helper is available
		if (main.billingHelper != null){
			// On failure skuList is left exactly as it was.
			if (result.isFailure()) {
				Log.e("SLATER", "Failure on IAB query: " + result.getMessage());
	        } else {
				//check for pending purchases not consumed
				if (main.skusLoaded == false){
					// Set before looping so owned purchases are consumed only on the first
					// successful query; later re-queries, such as the one after each consume, skip
					// this step.
					main.skusLoaded = true;
					List<String> ownedSkus = inventory.getAllOwnedSkus();
					for (String sku : ownedSkus) {
						Log.d("SLATER", "Consume not yet done on a purchase - start consume");
						main.billingHelper.consumeAsync(inventory.getPurchase(sku), main.consumeListener);
					}
				}
				
				//build up list of available sku's
				main.skuList.clear();

				// Each count forms an id such as slates_simple_20, and the list keeps this order.
				int skusToCheck[] = {20, 50, 200};
				
				for (int skuCount: skusToCheck){
					String skuToLoad = "slates_simple_" + skuCount;
					SkuDetails detailsNew = inventory.getSkuDetails(skuToLoad);

					// Skus the store did not return are skipped rather than listed empty.
					if (detailsNew != null){
						//only list skus for which we know how much credit they give
						int creditAward = SkuDetails.getCreditFromSku(detailsNew.getSku());
						if (creditAward > 0){
							main.skuList.add(detailsNew);
						}
					}
				}
				
				Log.d("SLATER", "Got inventory size: " + main.skuList.size());
	        }
		}
	}
}
