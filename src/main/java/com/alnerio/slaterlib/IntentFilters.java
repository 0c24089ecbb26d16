/*
 * Activity with no screen that handles two intent actions and then finishes. The SEEN action
 * resets all slates. The ADD_SLATE action reads a voice reply from RemoteInput results and passes
 * it to addSlate, which fills in a default search name, reads the app version, creates the slate
 * through SlateData and then starts the service. finish() runs in every case, including a launch
 * with no action.
 */
package com.alnerio.slaterlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.util.Log;

public class IntentFilters extends Activity
{
    /**
     * Returns null when the intent has no RemoteInput results bundle or no entry under
     * "extra_voice_reply".
     */
    private CharSequence getVoiceReply(Intent intent)
    {
        Bundle results = RemoteInput.getResultsFromIntent(intent);        
        return (results == null) ? null : results.getCharSequence("extra_voice_reply");
    }


    /**
     * Static, so callers can add a slate without this activity. A null or empty query does
     * nothing.
     */
    public static void addSlate(Context context, String query, String searchName)
    {
        if (query != null && query.length() > 0)
        {
            if (searchName == null || searchName.length() == 0)
            {
                // use default, if no search source is specified via voice | service
                SharedPreferences prefs = context.getSharedPreferences("SlaterPrefs", Context.MODE_PRIVATE);
                // An unset preference falls back to SlaterMain.getAllSearchTypeNames().
                searchName = prefs.getString("defaultSearchOption", SlaterMain.getAllSearchTypeNames());
            }

            // version stays null if the package lookup fails, and that null is passed on to
            // createSlate.
            String version = null;
           
            try
            {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                version = pInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }

            Log.d("SLATER", "Adding from voice search: " + query + ", " + searchName);

            // The slate is created before the service is started.
            SlateData sd = new SlateData(null, context);

            sd.createSlate(query, searchName, context, version);
            SlaterMain.startSlaterService(context);
        }
   }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Is the source of this event from an Intent other than the normal main tap?
        if (getIntent() != null && getIntent().getAction() != null)
        {
            Log.d("SLATER", "Found Intent Filter: " + getIntent().getAction());
     
            // Actions are compared exactly; any other action is logged and the activity just
            // finishes.
            if (getIntent().getAction().equals("com.alnerio.slater.IntentFilters.SEEN"))
            {
                SlaterMain.resetAllSlates(this);
            }
            else if (getIntent().getAction().equals("com.alnerio.slater.ADD_SLATE"))
            {
                CharSequence reply = getVoiceReply(getIntent());
                // A missing reply becomes null, which addSlate ignores, so no slate is created.
                addSlate(this, reply != null ? reply.toString() : null, null);
            }
        }

        finish();
    }
}
