/*
 * Forwards a delete-button tap in a slate row to SlaterMain.requestDeleteSlate.
 */
package com.alnerio.slaterlib;

import android.view.View;

class SlateDeleteListener implements View.OnClickListener {
  final SlateListAdapter adapter;
  
  SlateDeleteListener (SlateListAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onClick(View view) {
    // The clicked view's tag must hold the slate id as a String.
    adapter.slaterMain.requestDeleteSlate((String) view.getTag());
  }
}
