/*
 * Saves a new slate when the keyboard's editor action fires in AddNewSlate, returning true so the
 * event is consumed.
 */
package com.alnerio.slaterlib;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/*
 * Save the new slate when an editor action is performed on the AddNewSlate activity
 */
class NewSlateEditorListener implements TextView.OnEditorActionListener {
  final AddNewSlate slate;

  NewSlateEditorListener (AddNewSlate slate) {
    this.slate = slate;
  }

  @Override
  public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
    boolean result = false;
    // Any action id with a bit in the IME action mask counts, such as IME_ACTION_DONE;
    // IME_ACTION_UNSPECIFIED (0) does not save and returns false.
    if ((actionId & EditorInfo.IME_MASK_ACTION) > 0) {
      result = true;
      slate.saveNewSlate(null);
    }
    return result;
  }
}
