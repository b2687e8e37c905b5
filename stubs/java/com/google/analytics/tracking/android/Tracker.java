// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served by any
// registry): an analytics service; this plain stand-in accepts the calls and sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
	public void set(String key, String value) {
	}

	public void send(Map<String, String> params) {
	}
}
