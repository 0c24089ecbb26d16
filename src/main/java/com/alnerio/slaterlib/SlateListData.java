/*
 * Holds one row of the Slate list: title, description, state icon, Slate id and whether a spinner
 * is shown. Rows order by comparing their id strings, so sorting a list of them orders it by id.
 */
package com.alnerio.slaterlib;

import android.graphics.drawable.Drawable;

public class SlateListData implements Comparable {

	private String title = "";
	private String id = "";
	private String description = "";
	private boolean loaded = true;
	private boolean spinning = false;
	
	private Drawable stateIcon = null;
	
	public SlateListData(String title, String description, Drawable stateIcon, String id, boolean spinning) {

		this.stateIcon = stateIcon;
		this.id = id;
		this.title = title;
		this.description = description;
		this.loaded = false;
		this.spinning = spinning;
	}
	
	public int compareById(SlateListData other) {
        // Throws IllegalArgumentException when this row's id is null.
        if (id == null) 
            throw new IllegalArgumentException();
        else
            return(this.id.compareTo(other.getId()));
	}

	public String getTitle() {
		return title;
	}
	public String getId() {
		return id;
	}
	public boolean isSpinning() {
		return spinning;
	}
	
	@Override
	public int compareTo(Object other) {
		return(this.compareById((SlateListData) other));
	}

	public String getDescription() {
		return description;
	}

	public Drawable getStateIcon() {
		return stateIcon;
	}
}
