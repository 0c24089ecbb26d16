/*
 * Receives messages from a paired wearable; a message on the "start/search" path has its payload
 * decoded as search text and added as a new slate, and any other path is passed to the base
 * service handler.
 */
package com.alnerio.slaterlib;

import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearableListener extends WearableListenerService
{
    // ************************************************************************
    /**
     * Handle request to start a search.
     * ************************************************************************
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
    	Log.i("SLATER", "onMessageReceived() " + messageEvent.getPath());
        if (messageEvent.getPath().equals("start/search") )
        {
        	byte[] data = messageEvent.getData();
        	// The bytes are decoded with the platform default charset, so the sender's encoding
        	// must match it.
        	String searchText = new String(data);
    		Log.d("SLATER", "Wear search received: " + searchText);
        	IntentFilters.addSlate(this, searchText, null);
        }
        else
        	super.onMessageReceived(messageEvent);
    }
}
