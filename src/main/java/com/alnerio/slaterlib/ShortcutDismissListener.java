/*
 * Finishes the shortcut-creation activity when the dialog is dismissed with back or an outside
 * tap.
 */
package com.alnerio.slaterlib;

import android.content.DialogInterface;

class ShortcutDismissListener implements android.content.DialogInterface.OnCancelListener {
  final CreateShortcut shortcut;
  
  ShortcutDismissListener (CreateShortcut shortcut) {
    this.shortcut = shortcut;
  }
  
  @Override
  public void onCancel(DialogInterface dialog) {
    shortcut.finish();
  }
}
