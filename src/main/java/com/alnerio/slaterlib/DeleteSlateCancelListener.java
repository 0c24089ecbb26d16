/*
 * Handles the negative button of the delete-slate dialog by dropping the pending slate id,
 * recording an analytics event and cancelling the dialog.
 */
package com.alnerio.slaterlib;

import android.content.DialogInterface;

/*
 * Listen for cancellation of the delete slate request
 */
class DeleteSlateCancelListener implements DialogInterface.OnClickListener {
  final SlaterMain main;

  DeleteSlateCancelListener (SlaterMain main) {
    this.main = main;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int id) {
    // Clears the slate id that was held for deletion.
    main.selectedSlateId = null;
    try {
      // Any analytics failure is swallowed so the dialog is still cancelled.
      main.analyticsTracker.trackEvent("MainList", "DeleteSlateCancel", null, 0);
    } catch (Exception anError){
    };
    dialog.cancel();
  }
}
