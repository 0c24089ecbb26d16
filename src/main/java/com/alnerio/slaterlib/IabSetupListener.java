/*
 * Reacts to the end of in-app billing setup. On failure it logs, grants credit and records a
 * failed setup. On success it records the event and asks SlaterMain to query the inventory.
 */
package com.alnerio.slaterlib;

import android.util.Log;

import com.alnerio.slaterlib.utils.IabHelper;
import com.alnerio.slaterlib.utils.IabResult;

/*
 * Called after the in-app billing setup has finished
 */
class IabSetupListener implements IabHelper.OnIabSetupFinishedListener
{
  final SlaterMain main;

  IabSetupListener (SlaterMain main) {
    this.main = main;
  }

  @Override
  public void onIabSetupFinished(IabResult result)
  {
      if(!result.isSuccess()) {
        String errorMessage = "Problem setting up In-app Billing: " + result;
        Log.d("SLATER", errorMessage);
        // A failed setup still gives the user credit of 5 through SlaterMain.addCredit.
        SlaterMain.addCredit(main, 5);
        try
        {
          main.analyticsTracker.trackEvent("IAB", "setup", "fail", 0);
        }
        catch(Exception anError)
        {
        }
      }
      else
      {
        Log.d("SLATER", "Set up IAB OK");
        main.analyticsTracker.trackEvent("IAB", "setup", "success", 0);
        // The inventory is queried only after setup has succeeded.
        main.queryInventory();
      }
  }
}
