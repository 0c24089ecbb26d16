/*
 * Closes the shortcut-creation activity when the dialog's cancel button is pressed.
 */
package com.alnerio.slaterlib;

import android.content.DialogInterface;

/**
 * Because no result is set before finish, the activity returns without a shortcut.
 */
class ShortcutCancelListener implements android.content.DialogInterface.OnClickListener {
  final CreateShortcut shortcut;
  
  ShortcutCancelListener (CreateShortcut shortcut) {
    this.shortcut = shortcut;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    shortcut.finish();
  }
}
