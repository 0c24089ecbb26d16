/*
 * Opens the slate editor for the id stored as the clicked view's tag, going through the adapter's
 * SlaterMain.
 */
package com.alnerio.slaterlib;

import android.view.View;

class SlateEditListener implements View.OnClickListener {
  final SlateListAdapter adapter;
  
  SlateEditListener (SlateListAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onClick(View view) {
    adapter.slaterMain.editSlate((String) view.getTag());
  }
}
