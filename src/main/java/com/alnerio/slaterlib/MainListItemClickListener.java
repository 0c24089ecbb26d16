/*
 * Opens the slate at the tapped row of the main list by calling SlaterMain.openSlate.
 */
package com.alnerio.slaterlib;

import android.view.View;
import android.widget.AdapterView;

class MainListItemClickListener implements AdapterView.OnItemClickListener {
  final SlaterMain main;
  
  MainListItemClickListener (SlaterMain main) {
    this.main = main;
  }
  
  @Override
  @SuppressWarnings("rawtypes")
  public void onItemClick (AdapterView parent, View v, int position, long id) {    
    // The list position is used, not the row id, so positions must match SlaterMain's slate order.
    main.openSlate(position);
  }
}
