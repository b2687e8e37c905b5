// Stand-in for the Facebook Android SDK: an ad/analytics service, replaced by a plain stand-in that
// accepts the calls and does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	public static void sdkInitialize(Context context) {
	}
}
