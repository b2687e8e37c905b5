/*
 * Runs BrunoApi.track for an event name and key on a background task, so callers do not wait.
 * Anything thrown by tracking is caught and dropped.
 */
package com.welbelor.util;

import com.welbelor.core.Application;
import com.welbelor.model.BrunoApi;

/**
 * General event recorder.
 */
public class Tracker {
	
	private static final boolean DEBUG = false;
	private static final String TAG = Application.TAG("Tracker >>");
	
	public static final String TAP_BUY = "tap:buy"; 
	
	/**
	 * Records a single event in the background.
	 */
	public static void t(final String stat, final Long key1) {
		Application.executeBackground(new Runnable() {
			
			@Override
			public void run() {
				try {
					BrunoApi.getInstance().track(stat, key1);
				} catch (Throwable t) {}
				
			}
		});
		
	}


}
