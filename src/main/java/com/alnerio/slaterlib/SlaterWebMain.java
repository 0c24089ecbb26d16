package com.alnerio.slaterlib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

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
	MyAdapter adapter;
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
	    	searchId = bundle.getString("SEARCH_ID");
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
        				// This tab's WebView does not load images automatically.
        				holder.loadImages = false;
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
        				holder.loadImages = false;
        				holder.title = getBingPrefix(tabFile) + getString(R.string.tabbingpage);
        			}
        			else if (tabFile.equals("googlesearch.html"))
        			{
        				holder.loadImages = false;
        				holder.title = getString(R.string.tabgooglesearch);
        				preferredTabIndex = 0; 
        			}
        			else if (tabFile.equals("googlelucky.html"))
        			{
        				holder.loadImages = false;
        				holder.title = getString(R.string.tabgooglelucky);
        			}
        			else if (tabFile.equals("googlesearchf.html"))
        			{
        				holder.loadImages = false;
        				holder.title = getString(R.string.tabgooglesearch);
        				preferredTabIndex = 0; 
        			}
        			else if (tabFile.equals("googlefirst.html"))
        			{
        				holder.loadImages = false;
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
		            adapter = new MyAdapter(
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
	

	// *************************************************************************************
	/**
	 * Adapter for the viewpager using FragmentPagerAdapter.
	 * *************************************************************************************
	 */
	public static class MyAdapter extends FragmentPagerAdapter {
	    /**
	     * Positions index straight into activity.tabs, so they are only valid from 0 to tabs.size() -
	     * 1.
	     */
	    SlaterWebMain activity;

	    /**
	     * Constructor.
	     * @param fm - the fragment manager
	     * @param activity - the activity holding the tabs
	     */
	    public MyAdapter(FragmentManager fm,SlaterWebMain activity) {
	        super(fm);
	        this.activity = activity;
	    }

	    /**
	     * Create the fragment for the tab at the given position.
	     */
	    @Override
	    public Fragment getItem(int position)
	    {
	        // Initialise a WebViewFragment instance for this next tab.
	        return WebViewFragment.newInstance((SharedFileHolder)activity.tabs.get(position));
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

	/** 
	 * Implement the fragment class to show each tab showing the content extracted so far
	 * from various web sites.
	 *  
	 */
	public static class WebViewFragment extends Fragment
	{
	    String url;
	    String shareText;
	    private ExtendedWebView webView;
	    boolean wideViewPort;
	    boolean loadImages;
	    private boolean viewCreated;

	    /**
	     * Create a fragment for the given tab.
	     * @param holder - the tab's details
	     * @return the new fragment
	     */
	    static WebViewFragment newInstance(SharedFileHolder holder)
	    {
	    	WebViewFragment f = new WebViewFragment();
	        // The keys must match those read in onCreate.
	        Bundle args = new Bundle();
	        args.putBoolean("wide", holder.wideViewPort);
	        args.putBoolean("images", holder.loadImages);
	        args.putString("url", holder.filePath);
	        args.putString("share", holder.shareUrl);
	        f.setArguments(args);

	        return f;
	    }  

	    /**
	     * Create the WebView showing each tabs content.
	     */
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) 
	    {
	        // Destroy any previous WebView first.
	        if(webView != null) 
	        {
	            // The fragment can outlive its view, so a WebView left from an earlier view is
	            // released before a new one is made.
	            webView.destroy();
	        }
	        webView = new ExtendedWebView(getActivity());
        
	        // Long-pressing a link triggers onCreateContextMenu, which shares the link.
	        registerForContextMenu(webView);   // enable the long press context menu

	        viewCreated = true;

	        // Show the loading message while the page loads.
	        String html = getString(R.string.loading_msg);
	        // The loading message stays on screen until loadUrl below replaces it.
	        webView.loadDataWithBaseURL("fake://not/needed", html, "text/html", "utf-8", "");


	        // The settings are applied before loadUrl so that they take effect for this page.
	        webView.getSettings().setUseWideViewPort(wideViewPort);
	        webView.getSettings().setLoadsImagesAutomatically(loadImages);

	        webView.loadUrl(this.url);

	        return webView;
	    }

	    /**
	     * Read the tab settings from the arguments.
	     */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        // Without arguments, the tab uses a narrow viewport, loads no images, and has empty url
	        // and share text.
	        this.wideViewPort = getArguments() != null ? getArguments().getBoolean("wide") : false;
	        this.loadImages = getArguments() != null ? getArguments().getBoolean("images") : false;
	        this.url = getArguments() != null ? getArguments().getString("url") : "";
	        this.shareText = getArguments() != null ? getArguments().getString("share") : "";

	        setHasOptionsMenu(true);

	    }

	    /**
	     * Create the options menu for the tab.
	     */
	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	    {
	        inflater.inflate(R.menu.web_menu, menu);

	        // If a file is not being shared then remove the share 
	        // menu option.
	        if (shareText == null)
	        {
	        	if (menu != null)
	        	{
		            MenuItem item = menu.findItem(R.id.menu_share);
					item.setVisible(false);
		            item = menu.findItem(R.id.menu_web);
					item.setVisible(false);
	        	}
	        }
	        return;
	    }

		// ************************************************************************
		/**
		 * Handle the delete, share and web menu options.
		 * @param item
		 * @return true if the item was handled
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) 
		{
	        boolean result = false;
	        if (item.getItemId() == R.id.menu_delete)
	        {
	        	SlaterWebMain activity = (SlaterWebMain)getActivity();
	        	activity.deleteSearch();
	        	result = true;
	        }
	        else
	        {
	        	// Provide the chance to share the main content for this tab.
		        if (item.getItemId() == R.id.menu_share)
		        {
		        	// The null check is kept because the item can still be selected if the menu was
		        	// not trimmed.
		        	if (shareText != null)
		        	{
			            Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						shareIntent.setType("text/plain");
			            startActivity(shareIntent);
		        	}
		            // The item counts as handled even when nothing was sent.
		            result = true;
		        }
		        // Check to see whether to show the web copy if it exists.
		        else if (item.getItemId() == R.id.menu_web)
		        {
		        	if (shareText != null)
		        	{
			            Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_VIEW);
						// shareText must hold a URI for the view action to open it.
						shareIntent.setData(Uri.parse(shareText));
			            startActivity(shareIntent);
		        	}
		            result = true;

		        }
		        else
		        	result = super.onOptionsItemSelected(item);
	        }
	        return result;
	    }

	    /**
	     * Mark the view as no longer created.
	     */
	    @Override
	    public void onDestroyView() 
	    {
	        // Only the flag is cleared; the WebView is released in onDestroy or when the next view is
	        // made.
	        viewCreated = false;
	        super.onDestroyView();
	    }

	    /**
	     * Share the target of a long pressed link.
	     */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
		{
			// ************************************************************************
			// Check if we are in the right context to make use of this operation.
			WebView.HitTestResult result =  webView.getHitTestResult();
			// A null hit test result means nothing is offered.
			if (result == null)
				return;
			// Only link types carry a URL in getExtra; long-presses on plain text or images are
			// ignored.
			switch(result.getType())
			{
				case WebView.HitTestResult.ANCHOR_TYPE:
				case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
				case WebView.HitTestResult.SRC_ANCHOR_TYPE:
				case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
				break;
				default:
					return;
			}
			
	        if (result.getExtra() != null) 
	        {
	            Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, result.getExtra());
				shareIntent.setType("text/plain");
	            startActivity(shareIntent);
			}
		}

	
	   /**
	     * Destroy the webView completely along with the fragment.
	     */
	    @Override
	    public void onDestroy() {
	        // The WebView is cleared to null so that a later onCreateView does not destroy it again.
	        if (webView != null) {
	            webView.destroy();
	            webView = null;
	        }
	        super.onDestroy();
	    }
    
	
	} // END class WebViewFragment.
}
