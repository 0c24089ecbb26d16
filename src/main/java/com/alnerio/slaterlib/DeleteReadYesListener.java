/*
 * Confirms deleting read slates: it cancels the dialog, logs an analytics event, then has
 * SlaterMain delete the read slates.
 */
package com.alnerio.slaterlib;

import android.content.DialogInterface;

class DeleteReadYesListener implements DialogInterface.OnClickListener {
	
	final SlaterMain main;

	DeleteReadYesListener(SlaterMain parentIn){
		this.main = parentIn;
	}
	
	//The listener
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		try{
			main.analyticsTracker.trackEvent("MainList", "DeleteReadYes", null, 0);
		} catch (Exception e) {}
		main.deleteReadSlates();
	}	
}
