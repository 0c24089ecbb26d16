/*
 * Saves the state of the delete-prompt checkbox to the private SlaterPrefs preferences each time
 * it is toggled, and logs an analytics event only when it is unchecked.
 */
package com.alnerio.slaterlib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class DeletePromptCheckListener implements DialogInterface.OnMultiChoiceClickListener {
	
	final SlaterMain main;

	DeletePromptCheckListener(SlaterMain parentIn){
		this.main = parentIn;
	}
	
	//The listener
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// The setting is stored as the string ON or OFF, not a boolean.
		SharedPreferences settings = main.getSharedPreferences("SlaterPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		if (isChecked){
			editor.putString("defDeletePrompt", "ON");
		} else {
			try{
				main.analyticsTracker.trackEvent("MainList", "DeletePromptUncheck", null, 0);
			} catch (Exception e) {}
			editor.putString("defDeletePrompt", "OFF");
		}
		
		// commit writes synchronously, so the new setting is stored before this handler returns.
		editor.commit();
	}	
}
