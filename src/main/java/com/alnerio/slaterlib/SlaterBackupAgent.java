/*
 * Registers two backup helpers when the agent is created: one for the "SlaterPrefs" preferences
 * together with the package's default preferences file, and one for the "slates" file. Backup and
 * restore are left to BackupAgentHelper, which runs each registered helper under its key; the
 * overrides only add a debug log.
 */
package com.alnerio.slaterlib;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class SlaterBackupAgent extends BackupAgentHelper {

	@Override
	  public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
	      ParcelFileDescriptor newState) throws IOException {
	    super.onBackup(oldState, data, newState);
	    
	    Log.d("SLATER", "backup onbackup");
	  }

	
  /** @see android.app.BackupAgent#onCreate() */
  @Override
  public void onCreate() {
    
    // "<package>_preferences" is the name default shared preferences are stored under.
    String sharedPrefsKey = getApplicationContext().getPackageName() + "_preferences";

    // Create a backup helper for our shared preferences
    BackupHelper sp = new SharedPreferencesBackupHelper(this, "SlaterPrefs", sharedPrefsKey);
    // Add the helper to perform backups
    addHelper("myprefs", sp);
    
    Log.d("SLATER", "backup oncreate: ");

    // FileBackupHelper resolves "slates" against the app's files directory; the keys "myfiles" and
    // "myprefs" tie stored backup data to its helper at restore.
    addHelper("myfiles", new FileBackupHelper(this, "slates"));

  }
  
  @Override  
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {

		super.onRestore(data, appVersionCode, newState);
		
	    Log.d("SLATER", "backup onrestore");

	}
  
}
