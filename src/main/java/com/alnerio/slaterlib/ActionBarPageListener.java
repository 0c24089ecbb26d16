/*
 * Keeps the action bar's navigation selection in step with the pager, so each page the ViewPager
 * selects becomes the selected navigation item.
 */
package com.alnerio.slaterlib;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

/*
 * Pass the position reported by the page listener on to the action bar
 */
class ActionBarPageListener extends ViewPager.SimpleOnPageChangeListener {
  final SlaterWebMain webMain;
  final ActionBar actionBar;
  
  ActionBarPageListener (SlaterWebMain webMain, ActionBar actionBar) {
    this.webMain = webMain;
    this.actionBar = actionBar;
  }
  
  @Override
  public void onPageSelected(int position) {
    // The page index is passed on unchanged, so navigation items must be in the same order as
    // pages; page 2 selects item 2.
    actionBar.setSelectedNavigationItem(position);
  }
}
