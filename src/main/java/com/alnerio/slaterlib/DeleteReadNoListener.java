/*
 * Declines deleting read slates: it logs an analytics event and cancels the dialog, leaving the
 * slates in place.
 */
package com.alnerio.slaterlib;

import android.content.DialogInterface;

class DeleteReadNoListener implements DialogInterface.OnClickListener {
	
	final SlaterMain main;

	DeleteReadNoListener(SlaterMain parentIn){
		this.main = parentIn;
	}
	
	//The listener
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try{
			main.analyticsTracker.trackEvent("MainList", "DeleteReadNo", null, 0);
		} catch (Exception e) {}
		dialog.cancel();		
	}	
}
