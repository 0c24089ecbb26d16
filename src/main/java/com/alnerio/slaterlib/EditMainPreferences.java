/*
 * Shows the main settings screen from the main_prefs resource and hides the remaining-credit entry
 * in packages whose name ends in "pro". It then attaches the import and export click listeners,
 * each given this activity.
 */
package com.alnerio.slaterlib;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class EditMainPreferences extends PreferenceActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_prefs);

        // For example, a package name ending in ".pro" loses prefShowRemainingCredit, while any
        // other package keeps it.
        if (getPackageName().endsWith("pro"))
        {
            Preference showLimit = findPreference("prefShowRemainingCredit");
            
            if (showLimit != null)
                getPreferenceScreen().removePreference(showLimit);            
        }
        
        // Set up a listener whenever the user clicks on import
        Preference importPref = findPreference("prefImportSearchList");
        
        // Each lookup is checked for null, so a key missing from the resource leaves that entry
        // with no listener instead of crashing.
        if (importPref != null)
            importPref.setOnPreferenceClickListener(new ImportPreferenceListener(this));

        // Set up a listener whenever the user clicks on export
        Preference exportPref = findPreference("prefExportSearchList");
        
        if (exportPref != null)
            exportPref.setOnPreferenceClickListener(new ExportPreferenceListener(this));

    }
}
