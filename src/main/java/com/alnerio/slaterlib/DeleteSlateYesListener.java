/*
 * Confirms deletion of one slate: it cancels the dialog, logs an analytics event, then has
 * SlaterMain delete the currently selected slate.
 */
package com.alnerio.slaterlib;

import android.content.DialogInterface;

class DeleteSlateYesListener implements DialogInterface.OnClickListener {
	
	final SlaterMain main;

	DeleteSlateYesListener(SlaterMain parentIn){
		this.main = parentIn;
	}
	
	//The listener
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		try{
			main.analyticsTracker.trackEvent("MainList", "DeleteSlateYes", null, 0);
		} catch (Exception e) {}
		main.deleteSelectedSlate();
	}	
}
