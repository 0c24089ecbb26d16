package com.alnerio.slaterlib;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

// *************************************************************************************
/**
 * Adapter for the viewpager using FragmentPagerAdapter.
 * *************************************************************************************
 */
public class SlaterWebMain$MyAdapter extends FragmentPagerAdapter {
    /**
     * Positions index straight into activity.tabs, so they are only valid from 0 to tabs.size() -
     * 1.
     */
    SlaterWebMain activity;

    /**
     * Constructor.
     * @param fm - the fragment manager
     * @param activity2 - the activity holding the tabs
     */
    public SlaterWebMain$MyAdapter(FragmentManager fm,SlaterWebMain activity2) {
        super(fm);
        this.activity = activity2;
    }

    /**
     * Create the fragment for the tab at the given position.
     */
    @Override
    public Fragment getItem(int position)
    {
        // Initialise a WebViewFragment instance for this next tab.
        return SlaterWebMain$WebViewFragment.newInstance((SharedFileHolder)activity.tabs.get(position));
    }

	// ************************************************************************
	/**
	 * 
	 * @return the number of tabs
	 */
    @Override
    public int getCount() {
        // The page count follows the tabs list, so pages and action bar tabs match one to one.
        return activity.tabs.size();
    }

    /**
     * Return the title of the page at the given position.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // The pager and the action bar tabs take their titles from the same holder.
        return getTabTitle(position);
    }

    /**
     * Return the title of this tab.
     * @param position
     * @return the title of the tab to display
     */
    public String getTabTitle(int position)
    {
        return ((SharedFileHolder)activity.tabs.get(position)).title;
    }

}	// END Class MyAdapter.
