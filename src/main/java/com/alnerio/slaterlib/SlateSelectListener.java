package com.alnerio.slaterlib;

import android.view.View;

class SlateSelectListener implements View.OnClickListener {
  final SlateListAdapter adapter;
  
  SlateSelectListener (SlateListAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onClick(View view) {
    adapter.slaterMain.requestDeleteSlate((String) view.getTag());
  }
}
