/*
 * Callbacks that a download client implements, each reporting one event. Most carry the long item
 * id the event concerns; the rest report events for the whole service or cancel request.
 */
package com.welbelor.core;

import java.util.ArrayList;

/**
 * Interface to listen for download progress updates
 */
public interface DownloadListener {
    public void downloadCanceled(long id);

    public void cancelFailed();

    public void downloadStarting(long id);

    public void downloadFinished(long id);

    public void allDownloadsFinished();

    /**
     * percent is passed through unchanged from the notice's percentage field.
     */
    public void downloadUpdate(long id, int percent);

    public void networkError(long id);

    public void generalError(long id, String message);

    public void onDownloadRMException(long id, ArrayList<String> errorCodes);

    public void serviceReady();

    public void serviceFinishing();

    public void downloadPending(long id);
}
