/*
 * Confirms the clear-cache prompt by closing the dialog and having SlaterMain delete all slates.
 */
package com.alnerio.slaterlib;

import android.content.DialogInterface;

class ClearCacheYesListener implements DialogInterface.OnClickListener {
	
	final SlaterMain main;

	ClearCacheYesListener(SlaterMain parentIn){
		this.main = parentIn;
	}
	
	//The listener
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		// Analytics errors are swallowed so they cannot stop the deletion.
		try{
			main.analyticsTracker.trackEvent("MainList", "ClearCacheYes", null, 0);
		} catch (Exception e) {}
		main.deleteAllSlates();
	}	
}
