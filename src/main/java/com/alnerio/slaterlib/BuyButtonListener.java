/*
 * Acts on the purchase dialog's buy button, using the option index that SlaterMain holds for the
 * current selection.
 */
package com.alnerio.slaterlib;

import android.content.DialogInterface;
import android.util.Log;

class BuyButtonListener implements DialogInterface.OnClickListener {
	
	final SlaterMain main;

	BuyButtonListener(SlaterMain parentIn){
		this.main = parentIn;
	}
	
	//The listener
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.d("SLATER", "Button pressed: " + main.selectedOption);
		// An index equal to the SKU count is the extra upgrade entry; -1 or any other out-of-range
		// index does nothing.
		if (main.selectedOption == main.skuList.size()){
			main.startUpgrade();
		} else if (main.selectedOption < main.skuList.size() && main.selectedOption >= 0){
			try{
				main.analyticsTracker.trackEvent("BuyCredit", "buybutton", null, 0);
			} catch (Exception e) {}
			main.startPurchase(main.skuList.get(main.selectedOption));
		}}
}
