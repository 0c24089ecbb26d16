package com.alnerio.slaterlib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The *web activities are for viewing the web results of the Slate searches in a tabbed layout
 * allowing switching between the various Slate sources used for each Slate search. 
 * The ViewPager forms the basis of the tabbed layout.
 */
public class SlaterWebMain extends ActionBarActivity implements ActionBar.TabListener
{

	String baseUrl = null;
	int selectedTab = 0;
	SlaterWebMain$MyAdapter adapter;
	ArrayList tabs = new ArrayList();
	SlateData slateData;
	CustomViewPager viewPager;
	GoogleAnalyticsTracker tracker;
	
	// ************************************************************************
	/**
	 * Extract the prefix for wikipedia tabs contained in the file name.
	 * @param fileName - name of file.
	 * @return the prefix to label the tab with
	 * ************************************************************************
	 */
	private String getWikiPrefix(String fileName)
    {
        // For a name like "wikipage_en.html" this gives "en "; any name without exactly one dot
        // and one underscore keeps the default "Wiki ".
        String prefix = "Wiki ";
        
        String[] elems = fileName.split("\\.");
        if (elems.length != 2)
        	return prefix;
        
        // Splitting "wikipage_en" on "_" gives ["wikipage", "en"]; a second underscore makes three
        // parts and falls back to the default.
        String[] parts = elems[0].split("_");
        if (parts.length != 2)
        	return prefix;
        
        // Unlike the Bing prefix, the source name is dropped here and the suffix alone labels the
        // tab.
        prefix = parts[1] + " ";
        
        return prefix;
    }
	// ************************************************************************
	/**
	 * Extract the prefix for bing tabs contained in the file name.
	 * @param fileName - name of file.
	 * @return the prefix to label the tab with
	 * ************************************************************************
	 */
	private String getBingPrefix(String fileName)
    {
        String prefix = "Bing ";
        
        String[] elems = fileName.split("\\.");
        if (elems.length != 2)
        	return prefix;
        
        String[] parts = elems[0].split("_");
        if (parts.length != 2)
        	return prefix;
        
        // "bingsearch_2.html" gives "Bing 2 "; the source name is kept before the suffix.
        prefix = "Bing " + parts[1] + " ";
        
        return prefix;
    }
    // ************************************************************************
	/**
	 * Handle tab selection by showing the matching page.
	 * @param tab - the selected tab
	 * @param ft - the fragment transaction
	 * ************************************************************************
	 */
	@Override
	public void onTabSelected(
		ActionBar.Tab tab, 
		FragmentTransaction ft) 
	{
		viewPager.setCurrentItem(tab.getPosition());
	}
	// ************************************************************************
	/**
	 * Nothing to do when a tab is unselected.
	 * @param tab - the unselected tab
	 * @param ft - the fragment transaction
	 * ************************************************************************
	 */
	@Override
	public void onTabUnselected(
		ActionBar.Tab tab, 
		FragmentTransaction ft) 
	{
	    /* nothing */
	}
	// ************************************************************************
	/**
	 * Nothing to do when a tab is reselected.
	 * @param tab - the reselected tab
	 * @param ft - the fragment transaction
	 * ************************************************************************
	 */	
	@Override
	public void onTabReselected(
		ActionBar.Tab tab, 
		FragmentTransaction ft) 
	{
	    /* nothing */
	} 
	// ************************************************************************
	/**
	 * Return the Slate search id to the caller so that it can be deleted.
	 * ************************************************************************
	 */
	public void deleteSearch()
	{
		// The slate id travels as the Intent action, and RESULT_FIRST_USER tells the caller to
		// delete that search rather than just return.
		Intent data = new Intent( slateData.getSlateId() );
		setResult( RESULT_FIRST_USER, data );

		// The tracker may be null if its setup in onCreate threw; the catch makes sure finish()
		// still runs.
		try { tracker.trackEvent("TabbedWeb", "Delete", null, 0); } catch(Exception ex) {};
        
		finish();

	}
	// ************************************************************************
	/**
	 * Go back to the list of Slate searches.
	 * @param view - the button clicked
	 * ************************************************************************
	 */
	public void onBackClick(View view)
	{
		// RESULT_OK tells the caller to just return to the list; deleteSearch uses
		// RESULT_FIRST_USER instead.
		setResult(RESULT_OK);
		
		// Track the activity.
		try {
			tracker.trackEvent("TabbedWeb", "Back", null, 0); 
		} catch(Exception ex) {};
		finish();
	}
	// ************************************************************************
	/**
	 * Create the main layout for the activity. This will parse the search and
	 * show the available results.
	 * 
	 * @param savedInstanceState - used to restore the activity if it has been 
	 * destroyed and recreated.
	 * ************************************************************************
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpagerweb);

		// Retrieve the parameters from the Intent that started this activity.
		Intent intent = getIntent();
		String action = intent.getAction();	// Shows if the results are to be viewed.

		String searchId = null;
		
		// Analytics failures are ignored so the results still open.
		try { tracker = GoogleAnalyticsTracker.getInstance(); 
		tracker.trackPageView("/TabbedWeb");
		} catch(Exception ex) {};

		// This activity get started to view the results.
		if ( action.equals("VIEW_SEARCH_RESULT") )
		{
	    	Bundle bundle = intent.getExtras();
	    	searchId = (String)bundle.getString("SEARCH_ID");
		}
		else
		{
			// searchId stays null, so the whole setup below is skipped.
			finish(); // bad call to the activity.
		}

		if (searchId != null)	// Must have a searchId!
		{
	    	// Every tab's filePath is this base plus the bare file name.
	    	baseUrl = "file://" + SlaterMain.getSlatesRootPath(this.getApplicationContext()) + searchId + "/";

	    	ArrayList searchList = new ArrayList();
	    	slateData = new SlateData( searchId, this );
			slateData.loadResults();
	    	List foundFiles = slateData.listSlateFiles(searchList);
	    	// Android's default result, RESULT_CANCELED, applies here because no result is set
	    	// before finishing.
	    	if(foundFiles == null)
	    	{
	    		finish();
	    		return;
	    	}

			// If there are no web files found return to the caller.
			if (foundFiles.size() == 0)	
			{
				// Processing stops here because the else branch is skipped; the caller sees there
				// is nothing to show.
				setResult(RESULT_CANCELED);	// show nothing to show.
				finish();
			}
			else
			{
				// Save the result state for this slate.
				slateData.saveResult(3, null);

				// Set before any tab is built and overwritten with RESULT_CANCELED if every file
				// is skipped.
				setResult(RESULT_OK);	// Web results available.

				int preferredTabIndex = 0;
				// Store all the result files in a list - note there may be multiple wikipedia,
				// bing or google results pages.
				int[] fileIndex = { 0, 1, 2 };
				preferredTabIndex = -1;
				
				for (int i=0; i < foundFiles.size(); i++)
				{
					// Extract the tabFile and check if we have some content for it. 
					String tabFile;
					// Null entries in the list are skipped rather than failing the cast.
					if (foundFiles.get(i) == null)
						continue;
					tabFile = (String)foundFiles.get(i);

					// Image files never become tabs, and no holder is created for them.
					if (tabFile.startsWith("image"))
						continue;

	    			SharedFileHolder holder = new SharedFileHolder(this);
	    			
					// Check the possible tab types and extract the results seen into a tabs list.
        			if (tabFile.startsWith("wikipage"))
        			{
        				holder.title = getWikiPrefix(tabFile) + getString(R.string.tabwikipage);
	        			preferredTabIndex = 0; 
        			}
        			else if (tabFile.startsWith("wikidisamb"))
        			{
        				holder.title = getWikiPrefix(tabFile) + getString(R.string.tabwikidisamb);
        			}
        			else if (tabFile.startsWith("wikisearch"))
        			{
        				holder.title = getWikiPrefix(tabFile) + getString(R.string.tabwikisearch);
        				preferredTabIndex = 0; 
        			}
        			else if (tabFile.startsWith("wikididyoumean"))
        			{
        				// enabled is passed to the fragment as "images", so this tab's WebView
        				// does not load images automatically.
        				holder.enabled = false;
        				holder.title = getWikiPrefix(tabFile) + getString(R.string.tabwikididyoumean);
        			}
        			else if (tabFile.startsWith("wikinsearch"))
        			{
        				holder.title = getWikiPrefix(tabFile) + getString(R.string.tabwikisearch);
        			}
        			else if (tabFile.startsWith("bingrelsearch"))
        			{
        				holder.title = getBingPrefix(tabFile) + getString(R.string.tabbingrelatedsearch);
        			}
        			else if (tabFile.startsWith("bingsearch"))
        			{
        				holder.title = getBingPrefix(tabFile) + getString(R.string.tabbingsearch);
        				preferredTabIndex = 0; 
        			}
        			else if (tabFile.startsWith("bingpage"))
        			{
        				holder.enabled = false;
        				holder.title = getBingPrefix(tabFile) + getString(R.string.tabbingpage);
        			}
        			else if (tabFile.equals("googlesearch.html"))
        			{
        				holder.enabled = false;
        				holder.title = getString(R.string.tabgooglesearch);
        				preferredTabIndex = 0; 
        			}
        			else if (tabFile.equals("googlelucky.html"))
        			{
        				holder.enabled = false;
        				holder.title = getString(R.string.tabgooglelucky);
        			}
        			else if (tabFile.equals("googlesearchf.html"))
        			{
        				holder.enabled = false;
        				holder.title = getString(R.string.tabgooglesearch);
        				preferredTabIndex = 0; 
        			}
        			else if (tabFile.equals("googlefirst.html"))
        			{
        				holder.enabled = false;
        				holder.title = getString(R.string.tabgooglepage);
        			}
        			else if (tabFile.equals("amazonsearch.html"))
        			{
        				holder.title = getString(R.string.tabamazonsearch);
        				preferredTabIndex = 0; 
        			}
        			else if (tabFile.equals("amazonfirst.html"))
        			{
        				holder.title = getString(R.string.tabamazonpage);
        			}
        			else
        				continue;

        			// Example: "wikipage_en.html" becomes baseUrl + "wikipage_en.html".
        			holder.url = tabFile;
        			holder.filePath = baseUrl + tabFile;
        			holder.readShareFile();
	                tabs.add(holder);
				} // END for each file.
				
				// Stop processing if no tabs were created.
				if(tabs.size() == 0)
				{
					// Even with files present, every one may have been skipped as an image, a null
					// or an unknown name.
					setResult(RESULT_CANCELED);	// show nothing to show.
					finish();
				}
				else
				{
					// *************************************************************
					// Set up the ViewPager( the tabbed version ) with the data 
					// obtained above.
					// *************************************************************
				
		            // Start with the first tab selected.
					selectedTab = 0;
		
		            // The adapter reads the tabs list directly, so that list must be complete
		            // before the adapter is attached.
		            adapter = new SlaterWebMain$MyAdapter(
		                    getSupportFragmentManager(), this);

					final ActionBar bar = getSupportActionBar();
					

					
					// Enable tabs for the bar.
					bar.setDisplayShowTitleEnabled(true);
					bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);					

					// The layout's viewpager must be a CustomViewPager or this cast fails.
					viewPager = (CustomViewPager)findViewById(R.id.viewpager);

					// Set up the ViewPager. 
			        viewPager.setAdapter(adapter);
					
			        // when swiping between different app sections, select corresponding tab.
	                viewPager.setOnPageChangeListener(new ActionBarPageListener(SlaterWebMain.this, bar));

	                // Add a tab to the action bar for each page.
			        for (int i = 0; i < adapter.getCount(); i++) 
			        	bar.addTab(                    	    
			        		bar.newTab()
				        		.setText(adapter.getTabTitle(i))
					        		.setTabListener(this));
				}				
			} 
			
		} // END if (this activity is for viewing in a browser).
		
	}	// END onCreate().
	
}
