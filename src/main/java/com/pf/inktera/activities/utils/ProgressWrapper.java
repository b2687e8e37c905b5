/*
 * Pairs a thread with an optional context; the one-argument constructor leaves the context null.
 */
package com.pf.inktera.activities.utils;

import android.content.Context;

public class ProgressWrapper {
	Context mContext;
	Thread mThread;
	
	public ProgressWrapper(Thread t) {
		this(t, null);
	}
	
	public ProgressWrapper(Thread t, Context c) {
		mContext = c;
		mThread = t;
	}
}
