/*
 * Builds the long-press menu for a slate in the main list. Result-dependent items are added only
 * when a slate exists at the pressed position and its results load; the edit and delete items are
 * always added.
 */
package com.alnerio.slaterlib;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

class ContextMenuListener implements View.OnCreateContextMenuListener {
	
	final SlaterMain main;

	ContextMenuListener(SlaterMain parentIn){
		this.main = parentIn;
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	         
	         SlateData slateDataContext = main.getSlateAt(info.position);
	         if (slateDataContext != null && slateDataContext.loadResults()){
	        	 
	        	 // Item ids are 2 when the result is 3, 3 for any non-zero result, and 4 when it
	        	 // is 1, so a result of 1 or 3 yields two extra items and 0 yields none.
	        	 if (slateDataContext.getResult()==3){
	        		 menu.add(Menu.NONE, 2, Menu.NONE, main.getString(R.string.mark_as_unread));
	        	 }
	        	 if (slateDataContext.getResult()!=0){
	        		 menu.add(Menu.NONE, 3, Menu.NONE, main.getString(R.string.redo_search));
	        	 }
	        	 if (slateDataContext.getResult()==1){
	        		 menu.add(Menu.NONE, 4, Menu.NONE, main.getString(R.string.mark_as_read));	        		 
	        	 }
	         }
	         
	         menu.setHeaderTitle(main.getString(R.string.slate_context_menu));
	         menu.add(Menu.NONE, 0, Menu.NONE, main.getString(R.string.edit_slate));
	         menu.add(Menu.NONE, 1, Menu.NONE, main.getString(R.string.delete_slate));
	}
}
