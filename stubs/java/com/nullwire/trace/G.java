// Stand-in for the nullwire android-remote-stacktrace library's com.nullwire.trace.G (not served by
// any registry): the app version sent with each crash report.
package com.nullwire.trace;

public class G {
	public static String APP_VERSION = "unknown";
}
