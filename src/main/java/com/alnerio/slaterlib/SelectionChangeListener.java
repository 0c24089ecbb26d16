/*
 * Records the option tapped in the purchase dialog's list and relabels the dialog's positive
 * button to match.
 */
package com.alnerio.slaterlib;

import android.app.Dialog;
import android.content.DialogInterface;

class SelectionChangeListener implements DialogInterface.OnClickListener {
	
	final SlaterMain main;

	SelectionChangeListener(SlaterMain parentIn){
		main = parentIn;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The index one past the last SKU is the upgrade entry and is labelled Upgrade; every
		// other index is labelled Buy.
		if (which == main.skuList.size()){
			if (main.purchaseDialog != null){
				main.purchaseDialog.getButton(Dialog.BUTTON_POSITIVE).setText("Upgrade");
			}
		} else {
			if (main.purchaseDialog != null){
				main.purchaseDialog.getButton(Dialog.BUTTON_POSITIVE).setText("Buy");
			}
		}			        		
		
		main.selectedOption = which;
	}
}
