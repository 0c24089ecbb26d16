/*
 * Builds the result of the shortcut-creation activity from the type chosen in the dialog and
 * finishes the activity. The result intent carries the target action, label and app icon, and is
 * returned with RESULT_OK.
 */
package com.alnerio.slaterlib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

class ShortcutConfirmListener implements android.content.DialogInterface.OnClickListener {
  final CreateShortcut shortcut;
  
  ShortcutConfirmListener (CreateShortcut shortcut) {
    this.shortcut = shortcut;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent returnIntent = new Intent();
    Intent shortcutIntent = null;
    String shortCutName = null;
    // selectedType is written by ShortcutTypeListener when the user picks a list item.
    Log.d("SLATER", "Button pressed: " + shortcut.selectedType);
    // Type 0 gives the voice-search action and type 1 the manual-search action.
    if (shortcut.selectedType == 0) {
      shortcutIntent = new Intent("com.alnerio.slater.SlaterMain.VOICE_SEARCH");
      shortCutName = "Voice SLate";
    } else if (shortcut.selectedType == 1) {
      shortcutIntent = new Intent("com.alnerio.slater.SlaterMain.MANUAL_SEARCH");
      shortCutName = "Add Slate";
    }
    // Any other type, such as the default when nothing was picked, finishes the activity without
    // setting a result.
    if (shortcutIntent == null || shortCutName == null) {
      shortcut.finish();
      return;
    }
    // The icon is passed as a resource reference bound to this app's context rather than as a
    // bitmap.
    Parcelable iconResource = Intent.ShortcutIconResource.fromContext(shortcut, R.drawable.icon);
    returnIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    returnIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutName);
    returnIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
    // The result must be set before finish, or the caller receives no shortcut.
    shortcut.setResult(Activity.RESULT_OK, returnIntent);        
    shortcut.finish();
  }
}
