// Stand-in for the Facebook Android SDK: an ad/analytics service, replaced by a plain stand-in that
// accepts the calls and does nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}
}
