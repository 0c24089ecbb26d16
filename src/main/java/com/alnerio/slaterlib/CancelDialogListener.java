/*
 * Dismisses a dialog by cancelling it, so any cancel listener registered on that dialog also runs.
 */
package com.alnerio.slaterlib;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

	final SlaterMain main;
	
	CancelDialogListener(SlaterMain parentIn){
		this.main = parentIn;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();		
	}
	
}
