// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served by any
// registry): an analytics service; this plain stand-in accepts the calls and sends nothing.
package com.google.analytics.tracking.android;

public class Fields {
	public static final String SCREEN_NAME = "&cd";

	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
