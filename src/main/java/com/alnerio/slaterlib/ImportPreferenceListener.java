/*
 * Imports the search list when its preference is clicked. SlaterMain.importSearchList reads the
 * same backup file the export listener writes, and a long toast reports success or failure.
 */
package com.alnerio.slaterlib;

import android.os.Environment;
import android.preference.Preference;
import android.widget.Toast;

import java.io.File;

class ImportPreferenceListener implements Preference.OnPreferenceClickListener {
  final EditMainPreferences preferences;
  
  ImportPreferenceListener (EditMainPreferences preferences) {
    this.preferences = preferences;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    String resultString;
    // backups/slater_list.txt under external storage, matching the export path so an exported list
    // can be read back.
    File file = new File(Environment.getExternalStorageDirectory() + "/backups", "slater_list.txt");
    boolean result = SlaterMain.importSearchList(preferences, file);
    if (result) {
      resultString = "completed";
    } else {
      resultString = "failed";
    }
    Toast.makeText(preferences, "Import from file " + resultString, Toast.LENGTH_LONG).show();        
    // Returning true marks the click as handled even when the import failed.
    return true;
  }
}
