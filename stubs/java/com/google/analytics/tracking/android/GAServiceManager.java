// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served by any
// registry): an analytics service; this plain stand-in accepts the calls and sends nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager INSTANCE = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return INSTANCE;
	}

	public void setLocalDispatchPeriod(int seconds) {
	}
}
