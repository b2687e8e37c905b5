package com.peldevo.dlreader.jni;

import android.util.Log;

/**
 * Logging of the RMSDK layer, to the Android log.
 */
public class RMLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
