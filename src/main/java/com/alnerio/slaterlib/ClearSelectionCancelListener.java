/*
 * When the purchase dialog is cancelled, drops the stored dialog and resets the selected option to
 * -1, a value the buy button ignores.
 */
package com.alnerio.slaterlib;

import android.content.DialogInterface;

class ClearSelectionCancelListener implements DialogInterface.OnCancelListener {
	
	final SlaterMain main;

	
	ClearSelectionCancelListener(SlaterMain parentIn){
		this.main = parentIn;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {	
		main.purchaseDialog = null;
		main.selectedOption = -1;
	}
}
