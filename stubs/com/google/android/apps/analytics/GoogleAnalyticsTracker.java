package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the old Google Analytics tracker, which no registry serves: it only logs what it
 * is told.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		Log.d("ANALYTICS", "start " + accountId);
	}

	public void trackPageView(String page) {
		Log.d("ANALYTICS", "page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d("ANALYTICS", "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void endSession() {
		Log.d("ANALYTICS", "end");
	}
}
