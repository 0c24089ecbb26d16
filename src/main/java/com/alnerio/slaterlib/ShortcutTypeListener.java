/*
 * Records the index of the shortcut type the user taps in the dialog list.
 */
package com.alnerio.slaterlib;

import android.content.DialogInterface;

class ShortcutTypeListener implements android.content.DialogInterface.OnClickListener {
  final CreateShortcut shortcut;
  
  ShortcutTypeListener (CreateShortcut shortcut) {
    this.shortcut = shortcut;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Read later by ShortcutConfirmListener, where 0 and 1 are the only values that build a
    // shortcut.
    shortcut.selectedType = which;
  }
}
