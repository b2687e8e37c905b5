// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served by any
// registry): an analytics service; this plain stand-in accepts the calls and sends nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	public static MapBuilder createAppView() {
		return new MapBuilder();
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder();
	}

	public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue, Double tax,
			Double shipping, String currencyCode) {
		return new MapBuilder();
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category, Double price,
			Long quantity, String currencyCode) {
		return new MapBuilder();
	}

	/**
	 * Always empty; the arguments given to the create methods are dropped.
	 */
	public Map<String, String> build() {
		return new HashMap<String, String>();
	}
}
