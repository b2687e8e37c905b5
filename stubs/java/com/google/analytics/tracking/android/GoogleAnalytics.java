// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served by any
// registry): an analytics service; this plain stand-in accepts the calls and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
	private final Tracker mTracker = new Tracker();

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	/**
	 * Every id shares one tracker; the library keeps one per tracking id.
	 */
	public Tracker getTracker(String trackingId) {
		return mTracker;
	}

	public Tracker getDefaultTracker() {
		return mTracker;
	}
}
