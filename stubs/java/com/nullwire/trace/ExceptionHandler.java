// Stand-in for the nullwire android-remote-stacktrace library's com.nullwire.trace.ExceptionHandler
// (not served by any registry): posts stack traces as a form post (package_name, package_version,
// phone_model, android_version, stacktrace) to the URL given to register(), off the main thread.
package com.nullwire.trace;

import android.content.Context;
import android.os.Build;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ExceptionHandler {
	private static String sUrl;
	private static String sPackageName = "unknown";
	private static final ExecutorService sPoster = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "ExceptionHandler");
		thread.setDaemon(true);
		return thread;
	});

	/** Keeps the URL and sends uncaught exceptions there before the previous handler runs. */
	public static void register(Context context, String url) {
		sUrl = url;
		// Unlike the library, this does not read G.APP_VERSION from the package.
		sPackageName = context.getPackageName();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof Reporter) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new Reporter() {
			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				try {
					// Posts during the crash and waits up to 10 s; the library saves the trace to
					// a file and posts it on the next launch.
					postTrace(error).get(10, TimeUnit.SECONDS);
				} catch (Exception e) {
					// the report is lost; the crash goes on
				}
				if (previous != null) {
					previous.uncaughtException(thread, error);
				}
			}
		});
	}

	public static Future<?> postTrace(final Throwable error) {
		final StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		final String url = sUrl;
		return sPoster.submit(new Runnable() {
			@Override
			public void run() {
				if (url == null) {
					return;
				}
				try {
					String body = "package_name=" + URLEncoder.encode(sPackageName, "UTF-8")
							+ "&package_version=" + URLEncoder.encode(G.APP_VERSION, "UTF-8")
							+ "&phone_model=" + URLEncoder.encode(String.valueOf(Build.MODEL), "UTF-8")
							+ "&android_version=" + URLEncoder.encode(String.valueOf(Build.VERSION.RELEASE), "UTF-8")
							+ "&stacktrace=" + URLEncoder.encode(trace.toString(), "UTF-8");
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					connection.getResponseCode();
					connection.disconnect();
				} catch (Exception e) {
					// reports are best effort
				}
			}
		});
	}

	private abstract static class Reporter implements Thread.UncaughtExceptionHandler {
	}
}
