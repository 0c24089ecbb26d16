/*
 * Resets purchase state after a dialog button click: drops the stored purchase dialog and sets the
 * selected option back to -1.
 */
package com.alnerio.slaterlib;

import android.content.DialogInterface;

class ClearSelectionClickListener implements DialogInterface.OnClickListener {
	
	final SlaterMain main;

	
	ClearSelectionClickListener(SlaterMain parentIn){
		this.main = parentIn;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which) {	
		main.purchaseDialog = null;
		main.selectedOption = -1;
	}
}
