package com.alnerio.slaterlib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/** 
 * Implement the fragment class to show each tab showing the content extracted so far
 * from various web sites.
 *  
 */
public class SlaterWebMain$WebViewFragment extends Fragment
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
    static SlaterWebMain$WebViewFragment newInstance(SharedFileHolder holder)
    {
    	SlaterWebMain$WebViewFragment f = new SlaterWebMain$WebViewFragment();
        // The keys must match those read in onCreate: "wide" comes from flagged, "images" from
        // enabled.
        Bundle args = new Bundle();
        args.putBoolean("wide", holder.flagged);
        args.putBoolean("images", holder.enabled);
        args.putString("url", holder.filePath);
        args.putString("share", holder.shareId);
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
