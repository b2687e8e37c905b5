package com.welbelor.util;

import android.content.Context;

import com.amazonaws.util.IOUtils;
import com.welbelor.core.Application;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 *  Checks a known URL and determines if the result it returns indicates that a user is behind a captive portal
 */
public class CaptivePortalChecker {
    /**
     * Log tag only; nothing in this class logs while DEBUG is false.
     */
    public static final String TAG = Application.TAG("CaptivePortalChecker");
    private static final boolean DEBUG = false;

    private FutureTask<Boolean> mCheckerTask;
    private static CaptivePortalChecker mInstance;

    private CaptivePortalChecker() {
        // Empty
    }

    /**
     * Synchronized so only one instance is created, and the first caller starts the background
     * check immediately.
     */
    public static synchronized CaptivePortalChecker getInstance() {
        if (mInstance == null) {
            mInstance = new CaptivePortalChecker();
            mInstance.refresh();
        }

        return mInstance;
    }


    /**
     * Replaces the current task with a fresh check; callers of isCaptivePortal after this wait on
     * the new result.
     */
    public void refresh() {
        mCheckerTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isRemoteSiteCaptivePortal(Application.getContext());
            }
        });

        Application.executeBackground(mCheckerTask);
    }


    /**
     * Blocks until the background check finishes. An interrupted or failed check reports false,
     * the opposite of the fetch's own default. A check not yet started is run here, so a caller on
     * the background thread does not wait on a task queued behind itself (nor on one that a
     * refresh queues meanwhile).
     */
    public boolean isCaptivePortal() {
        boolean result = false;
        FutureTask<Boolean> checkerTask = mCheckerTask;

        try {
            checkerTask.run();
            result = checkerTask.get();
        } catch (InterruptedException | ExecutionException e) {
            // Empty. Error value
        }

        return result;
    }

    /**
     * Reads a simple text file out to determine if we're at a captive portal
     */
    private boolean isRemoteSiteCaptivePortal(Context context) {
        URL remoteURL;
        // Starts as true so any network failure counts as being behind a portal.
        boolean isCaptivePortal = true;

        try {
            // The timestamp query parameter makes each request URL unique, so no cached response
            // is reused.
            remoteURL = new URL(context.getString(com.pf.bruno.R.string.captive_portal_url) + "?t=" + System.currentTimeMillis());
            URLConnection connection = remoteURL.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream is = connection.getInputStream();

            String downloadedContents = IOUtils.toString(is);

            // Only a body of exactly "ok" means not captive; whitespace, a newline or any
            // redirected page counts as captive.
            isCaptivePortal = !"ok".equals(downloadedContents);

        } catch (IOException e) {
            // Empty. Error value is already set
        }

        return isCaptivePortal;
    }
}
