/*
 * Runs a start-only Android service that downloads purchased books one at a time, in the
 * background, into the content directory. The static helpers send start intents that carry an
 * action and an order-item id. onStart records each id both in a comma-separated preference queue,
 * which survives restarts, and in an in-memory queue that a single BookDownloadTask drains. For
 * each item the task checks storage, ensures the DRM account is activated, downloads the file and,
 * when the server returns an ACSM token, fulfills it through DRMProcessorClient, trying several
 * activated accounts and retrying network errors. Progress and results reach the status bar as
 * notifications keyed by item id, and reach other components as DownloadNotice broadcasts.
 */
package com.welbelor.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.DRMProcessorClientAdapter;
import com.peldevo.dlreader.jni.RMActivationRecord;
import com.nullwire.trace.ExceptionHandler;
import com.pf.bruno.R;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.welbelor.model.Account;
import com.welbelor.model.AdobeApi;
import com.welbelor.model.AdobeIdLink;
import com.welbelor.model.AdobeLog;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.preference.DownloadPref;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.rmsdk.RMException;
import com.welbelor.util.RestException;
import com.welbelor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.ArrayUtils;

public class DownloadService extends Service {
    public static final String TAG = Application.TAG("DownloadService");
    /**
     * Upper bound on fulfillment attempts, counting the first, while the RMSDK keeps reporting
     * stream or network errors.
     */
    public static final int NETWORK_RETRIES = 3;
    public static final String E_AUTH_BAD_DEVICE_KEY_OR_PKCS12 = "E_AUTH_BAD_DEVICE_KEY_OR_PKCS12";
    public static final String NOTICE_EXTRA = "notice";
    public static final String DOWNLOAD_ERROR = "DOWNLOAD_ERROR";
    public static final String DELIMITER = ",";
    /**
     * Message codes are stored as the action of each DownloadNotice that is broadcast with
     * DOWNLOAD_NOTICE_INTENT; receivers tell the events apart by these values.
     */
    public static final int MSG_REGISTER_CLIENT = 0;
    public static final int MSG_DEREGISTER_CLIENT = 1;
    public static final int MSG_DOWNLOAD_UPDATE = 3;
    public static final int MSG_DOWNLOAD_FINISHED = 4;
    public static final int MSG_SERVICE_FINISHING = 5;
    public static final int MSG_STARTING_DOWNLOAD = 6;
    public static final int MSG_ALL_DOWNLOADS_FINISHED = 7;
    public static final int MSG_CANCELED_DOWNLOAD = 8;
    public static final int MSG_CANCELED_DOWNLOAD_FAILED = 9;
    public static final int MSG_DOWNLOAD_NETWORK_ERROR = 10;
    public static final int MSG_DOWNLOAD_GENERAL_ERROR = 11;
    public static final int MSG_DOWNLOAD_PENDING = 12;
    public static final int MSG_DOWNLOAD_RM_ERROR = 13;
    public static final int MSG_SERVICE_CONNECTED = 20;

    /**
     * Extra key for the requested action; onStart treats an intent without it as
     * ACTION_ADD_DOWNLOAD.
     */
    public static final String ACTION = "action";
    public static final int ACTION_CANCEL_DOWNLOAD = 0;
    public static final int ACTION_ADD_DOWNLOAD = 1;
    public static final int ACTION_RESTART = 2;

    private static final String ADOBE_USER_ID = "adobe_user_id";
    private static final String BOOK_ID = "book_id";
    private static final String RETURN_INTENT = "return_intent";

    /**
     * Download totals at or below this many bytes are not tracked by the ProgressListener in
     * download, so currentPercent keeps its earlier value for small files.
     */
    private static final long MIN_PROGRESS_SIZE = 10000;

    /**
     * Delay between progress ticks; postProgress reposts itself at this interval until
     * currentPercent reaches 100.
     */
    static final int PROGRESS_INTERVAL_MS = 250;

    private static final boolean DEBUG = false;

    /**
     * Computed when the class loads, so Application must already hold a context; receivers must
     * register for exactly this action string to get DownloadNotice broadcasts.
     */
    public static final String DOWNLOAD_NOTICE_INTENT = Application.getContext().getPackageName() + ".dl-notice";

    NotificationManager notificationManager;
    /**
     * Single worker; startDownloadTaskIfNeeded replaces it only once it has FINISHED, so at most
     * one download runs at a time.
     */
    private BookDownloadTask downloadTask;
    /**
     * Written by the task thread, by the ProgressListener and by sendMessage, and read by
     * postProgress on the Handler thread.
     */
    private int currentPercent = 0;

    /**
     * The concurrent queue lets onStart add ids on the caller's thread while the task thread
     * removes them.
     */
    ConcurrentLinkedQueue<Long> orderItemQueue = new ConcurrentLinkedQueue<Long>();

    /**
     * Shared by every notification this service posts; each start intent that carries an id
     * replaces it.
     */
    PendingIntent returnIntent;

    public static void startDownload(Context context, OrderItem orderItem, PendingIntent returnIntent,
                                     String adobeUserId) {
        // Delegates with the item's id, so orderItem must be non-null.
        startDownload(context, orderItem.id, returnIntent, adobeUserId);
    }

    public static void startDownload(Context context, Long orderItemId, PendingIntent returnIntent,
                                     String adobeUserId) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(ACTION, ACTION_ADD_DOWNLOAD);
        intent.putExtra(BOOK_ID, orderItemId);
        // Without this extra, onStart leaves mTryAdobeUserId as it was.
        if (adobeUserId != null) {
            intent.putExtra(ADOBE_USER_ID, adobeUserId);
        }
        intent.putExtra(RETURN_INTENT, returnIntent);
        context.startService(intent);
    }

    /**
     * Sends ACTION_RESTART, which ends the whole application once no download task is running.
     */
    public static void shutdown(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(ACTION, ACTION_RESTART);
        context.startService(intent);
    }

    public static void cancelDownload(Context context, OrderItem orderItem) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(ACTION, ACTION_CANCEL_DOWNLOAD);
        // Only ids still waiting in the queue can be cancelled; the item being downloaded answers
        // with MSG_CANCELED_DOWNLOAD_FAILED.
        intent.putExtra(BOOK_ID, orderItem.id);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through start intents and the
        // notice broadcasts.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        // The manager must be set before processUnfinishedWork, because that call can start a task
        // that posts notifications.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Requeues ids persisted by an earlier process, so interrupted downloads resume when the
        // service is created again.
        processUnfinishedWork();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // A null intent carries no action, so the only step taken is resuming the task on whatever
        // is left in the in-memory queue.
        if (intent == null) {
            startDownloadTaskIfNeeded();
        } else {
            int action = intent.getIntExtra(ACTION,ACTION_ADD_DOWNLOAD);
            if (action == ACTION_RESTART) {
                // Checks again every 3 s, without blocking the calling thread, until a running task
                // ends, and then exits the whole application.
                if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    progressHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            shutdown(DownloadService.this);
                        }
                    }, 3000);
                    return;
                }
                Application.exit();
            } else {
                // A missing BOOK_ID yields -1, and such intents are ignored.
                Long orderItemId = intent.getLongExtra(BOOK_ID, -1);
                if (orderItemId != -1) {
                    if (intent.hasExtra(ADOBE_USER_ID))
                        mTryAdobeUserId = intent.getStringExtra(ADOBE_USER_ID);
                    returnIntent = intent.getParcelableExtra(RETURN_INTENT);
                    // Falls back to a PendingIntent that opens the library, so notifications
                    // always have a contentIntent.
                    if (returnIntent == null) {
                        returnIntent = PendingIntent.getActivity(this, 0, BookstoreActivity.newIntentAtLibrary(this), 0);
                    }
                    if (action == ACTION_CANCEL_DOWNLOAD) {
                        cancelDownload(orderItemId);
                    } else {
                        // addIdToPersistantQueue skips ids already stored, so requesting the same
                        // book again does not duplicate the preference entry.
                        if (!addIdToPersistantQueue(orderItemId)) {
                        }
                        // The linear scan keeps each id in the in-memory queue at most once; a
                        // repeated request neither queues it twice nor calls
                        // startDownloadTaskIfNeeded.
                        boolean found = false;
                        for (Long queuedId : orderItemQueue) {
                            if (queuedId.equals(orderItemId)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            orderItemQueue.add(orderItemId);
                            startDownloadTaskIfNeeded();
                        }
                    }
                }
            }
        }
    }

    private void startDownloadTaskIfNeeded() {
        // An AsyncTask instance can execute only once, so a new one is built when none exists or
        // the last has FINISHED; otherwise the existing task's loop is left to take the new id
        // from the queue.
        if (downloadTask == null || downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
            downloadTask = new BookDownloadTask();
            downloadTask.execute();
        }
    }

    private void cancelDownload(Long orderItemId) {
        // The active download has no interruption path here, so the request is refused and
        // reported.
        if (downloadingItem != null && downloadingItem.id.equals(orderItemId)) {
            sendMessageToClient(MSG_CANCELED_DOWNLOAD_FAILED, orderItemId, 0);
        } else {
            // The id leaves the persistent queue even when it is not in memory; the cancel
            // notification and broadcast happen only when it is found in orderItemQueue.
            removeFromPersistantQueue(orderItemId);
            synchronized (orderItemQueue) {
                for (Long queuedId : orderItemQueue) {
                    if (queuedId.equals(orderItemId)) {
                        // Removing through a ConcurrentLinkedQueue iterator is permitted, and the
                        // loop breaks right after, since each id is queued once.
                        orderItemQueue.remove(queuedId);
                        OrderItem orderItem = BrunoApi.getInstance().getLocalOrderItem(queuedId);
                        notifyDownloadCancelled(orderItem);
                        sendMessageToClient(MSG_CANCELED_DOWNLOAD, orderItemId, 0);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each variant wraps a DownloadNotice in an intent whose action is DOWNLOAD_NOTICE_INTENT and
     * broadcasts it to every registered receiver.
     */
    private void sendMessageToClient(int messageAction, Long orderItemId, int percentage) {
        Intent intent = new Intent(DOWNLOAD_NOTICE_INTENT);
        DownloadNotice notice = new DownloadNotice(messageAction, orderItemId);
        notice.setPercentage(percentage);
        intent.putExtra(NOTICE_EXTRA, notice);
        sendBroadcast(intent);
    }
    private void sendMessageToClient(int messageAction, Long orderItemId, int percentage, String error) {
        Intent intent = new Intent(DOWNLOAD_NOTICE_INTENT);
        DownloadNotice notice = new DownloadNotice(messageAction, orderItemId);
        notice.setPercentage(percentage);
        notice.setError(error);
        intent.putExtra(NOTICE_EXTRA, notice);
        sendBroadcast(intent);
    }

    /**
     * Sends MSG_DOWNLOAD_RM_ERROR with the RMSDK error codes taken from the exception, leaving
     * percentage and error text unset.
     */
    private void sendMessageToClient(Long orderItemId, RMException rme) {
        Intent intent = new Intent(DOWNLOAD_NOTICE_INTENT);
        DownloadNotice notice = new DownloadNotice(MSG_DOWNLOAD_RM_ERROR, orderItemId);
        notice.setRmErrors((ArrayList) rme.getErrors());
        intent.putExtra(NOTICE_EXTRA, notice);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if (downloadTask != null) {
            // Interrupts the worker; clients learn of it through MSG_SERVICE_FINISHING with id 0,
            // which stands for no particular item.
            downloadTask.cancel(true);
            downloadTask = null;
            sendMessageToClient(MSG_SERVICE_FINISHING, Long.valueOf(0), 100);
        }
    }

    /**
     * Each stored id is fed back through onStart as an add intent, which re-persists it, adds it
     * to the in-memory queue and starts the task; these intents carry no RETURN_INTENT, so the
     * library fallback is used.
     */
    private void processUnfinishedWork() {
        String[] queue = getDownloadQueue();
        if (queue.length > 0) {
            for (String orderItemId : queue) {
                Long idToAdd = Long.valueOf(orderItemId);
                // A stored "-1" is dropped from the preference instead of being downloaded.
                if ("-1".equals(orderItemId)) {
                    removeFromPersistantQueue(idToAdd);
                } else {
                    Intent intent = new Intent(this, DownloadService.class);
                    intent.putExtra(ACTION, ACTION_ADD_DOWNLOAD);
                    intent.putExtra(BOOK_ID, idToAdd);
                    onStart(intent, 0);
                }
            }
        }
    }

    /**
     * Returns the result of the preference write; an id already present counts as success without
     * writing, and a null id returns false.
     */
    private boolean addIdToPersistantQueue(Long id) {
        boolean ret = true;
        if (id == null) {
            ret = false;
        } else {
            String[] queue = getDownloadQueue();
            if (ArrayUtils.contains(queue, id.toString())) {
                return true;
            }
            // Appends at the end, so with stored "12,34" adding 56 saves "12,34,56".
            queue = ArrayUtils.add(queue, id.toString());
            ret = saveDownloadQueue(queue);
        }
        return ret;
    }

    /**
     * An empty or missing preference gives an empty array rather than one empty element; "12,34"
     * splits into ["12", "34"].
     */
    private String[] getDownloadQueue() {
        String currentQueue = PreferenceManager.getInstance().getString(DownloadPref.DOWNLOAD_QUEUE, "");
        String[] queue;
        if (currentQueue == null || currentQueue.length() == 0) {
            queue = new String[]{};
        } else {
            queue = TextUtils.split(currentQueue, DELIMITER);
        }
        return queue;
    }

    private boolean saveDownloadQueue(String[] queue) {
        // Joining an empty array stores an empty string, which getDownloadQueue reads back as an
        // empty queue.
        return PreferenceManager.getInstance().put(DownloadPref.DOWNLOAD_QUEUE, TextUtils.join(DELIMITER, queue));
    }

    private boolean removeFromPersistantQueue(Long id) {
        boolean ret = true;
        if (id == null) {
            ret = false;
        } else {
            String[] queue = getDownloadQueue();
            // Removes the first matching entry: "12,34,56" minus 34 saves "12,56"; an absent id
            // rewrites the queue unchanged.
            queue = ArrayUtils.removeElement(queue, id.toString());
            ret = saveDownloadQueue(queue);
        }
        return ret;
    }

    /**
     * Set by the task thread while an item is handled, and read by postProgress, by cancelDownload
     * and by the error path; it is null between items.
     */
    private OrderItem downloadingItem;
    private int bytesDownloaded;
    /**
     * Starts as the server's file size, or a 2 MB guess, for the free-space check; sendMessage
     * later replaces it with the size the reader reports.
     */
    private int expectedBytes;

    private void notifyDownloadStarted(OrderItem orderItem) {
        CharSequence tickerText = orderItem.getName();
        Notification notification = new Notification(
                android.R.drawable.stat_sys_download, tickerText, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(this, tickerText,
                "", returnIntent);

        notification.contentIntent = returnIntent;
        // Every notification for an item uses its id as the notification id, so started, progress,
        // verifying, complete and cancelled states replace one another in one slot.
        notificationManager.notify(orderItem.id.intValue(), notification);
    }

    private void showNotificationProgress(OrderItem orderItem, int percent) {
        StringBuilder sbPercent = new StringBuilder();
        // A value of 100 or more is shown as 95 while verification is still pending; for example,
        // 100 shows "95% " followed by the completion label.
        sbPercent.append(percent >= 100 ? 95 : percent).append("% ").append(getResources().getString(R.string.library_complete));
        Notification notification = new Notification(
                android.R.drawable.stat_sys_download, "",System.currentTimeMillis());
        notification.setLatestEventInfo(this, orderItem.getName(), sbPercent.toString(), returnIntent);
        notification.contentIntent = returnIntent;
        notificationManager.notify(orderItem.id.intValue(), notification);
    }

    private void notifyDownloadVerifying(OrderItem orderItem) {
        // Posted by postProgress once currentPercent reaches 100, so the item shows as verifying
        // before notifyDownloadComplete replaces it.
        Notification notification = new Notification(android.R.drawable.stat_sys_download_done,
                getString(R.string.library_download_verifying), System.currentTimeMillis());
        notification.setLatestEventInfo(this, orderItem.getName(),
                getString(R.string.library_download_verifying), returnIntent);
        notification.contentIntent = returnIntent;
        notificationManager.notify(orderItem.id.intValue(), notification);
    }

    private void notifyDownloadComplete(OrderItem orderItem) {

        Notification notification = new Notification(android.R.drawable.stat_sys_download_done,
                getString(R.string.library_download_complete), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(this, orderItem.getName(),
                getString(R.string.library_download_complete), returnIntent);
        notification.contentIntent = returnIntent;
        notificationManager.notify(orderItem.id.intValue(), notification);
    }

    private void notifyDownloadCancelled(OrderItem orderItem) {
        notifyDownloadCancelled(orderItem, null);
    }

    private void notifyDownloadCancelled(OrderItem orderItem, String message) {

        // An optional message is appended after a colon, giving the cancelled label alone or the
        // label, ": " and the storage reason.
        CharSequence tickerText = new StringBuilder().append(getText(R.string.library_download_cancelled))
                .append(message == null ? "" : ": " + message).toString();
        Notification notification = new Notification(android.R.drawable.stat_sys_warning, tickerText,
                System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        String title = getString(R.string.app_name) + " download";
        if (orderItem != null) {
            title = orderItem.getName().toString();
        }
        notification.contentIntent = returnIntent;
        notification.setLatestEventInfo(this, title, tickerText, returnIntent);
        // With no item there is no id to key on, so all of this service's notifications are
        // cleared and the warning is posted under id 0.
        if (orderItem == null) {
            notificationManager.cancelAll();
            notificationManager.notify(0, notification);
        } else {
            notificationManager.notify(orderItem.id.intValue(), notification);
        }
    }

    private class BookDownloadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Creates the content directory before the loop, so every item in this run is written
            // under an existing path.
            File libDirectory = new File(Application.PATH_TO_CONTENT);
            libDirectory.mkdirs();

            // Takes ids until the queue is empty, so ids added while an item downloads are handled
            // in the same run.
            while (!orderItemQueue.isEmpty()) {
                Long orderItemId = orderItemQueue.remove();
                try {
                    // BrunoApi is reset before each item, and the order item is then fetched
                    // again, using the thumbnail size from Utils.
                    BrunoApi.reset();
                    downloadingItem = null;
                    downloadingItem = BrunoApi.getInstance().getOrderItem(orderItemId, Utils.getThumbSize());
                    if (downloadingItem == null) {
                        return null;
                    }
                    // The id leaves the persistent queue as soon as its details are fetched, so a
                    // later failure or crash does not resume this item at the next service
                    // creation.
                    if (!removeFromPersistantQueue(downloadingItem.id)) {
                    }

                    sendMessageToClient(MSG_STARTING_DOWNLOAD, orderItemId, 0);
                    bytesDownloaded = 0;
                    // Starting at 1 makes the first tick show a notification, because postProgress
                    // shows one only when currentPercent is above 0.
                    currentPercent = 1;

                    if (downloadingItem.getFileSize() == null) {
                        // 2048 * 1024 = 2,097,152 bytes, used only when the server gives no size.
                        expectedBytes = 2048 * 1024; // guess 2 MB
                    } else {
                        expectedBytes = downloadingItem.getFileSize();
                    }

                    if (!Application.isContentPathAvailable()) {
                        notifyDownloadCancelled(downloadingItem, getString(R.string.sd_card_not_accessible));
                    } else if (Application.getAvailableBytesOnSdCard() < expectedBytes) {
                        notifyDownloadCancelled(downloadingItem, getString(R.string.sd_card_not_enough_space));
                    } else {
                        notifyDownloadStarted(downloadingItem);
                        // progress ticks (currentPercent, fed by the activation steps and the
                        // ProgressListener) reach the notification and the library from here on
                        progressHandler.post(postProgress);
                        // Activation can add up to 25 to currentPercent before the content
                        // transfer starts; it either returns true or throws.
                        if (createAndActivateAdobeIfNeeded("download")) {
                            if (getContent(downloadingItem)) {
                                notifyDownloadComplete(downloadingItem);
                                currentPercent = 100;
                                sendMessageToClient(MSG_DOWNLOAD_FINISHED, orderItemId, currentPercent);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including one from fetching the item, ends in a cancelled
                    // notification; when downloadingItem is still null, all notifications are
                    // cleared and a generic one is posted under id 0.
                    notifyDownloadCancelled(downloadingItem);
                    String suggestion = null;
                    // Connection failures are reported to users only; all other exceptions are
                    // also posted to the trace handler.
                    if (!(e instanceof ConnectException)) {
                        ExceptionHandler.postTrace(e);
                    }

                    if (e instanceof RMException) {
                        // RMException leaves suggestion null, so only the MSG_DOWNLOAD_RM_ERROR
                        // broadcast is sent for it.
                        suggestion = null;
                        sendMessageToClient(orderItemId, (RMException) e);
                    } else if (e instanceof RestException) {
                        RestException re = (RestException) e;
                        String message = null;
                        try {
                            if (re.getErrors().isEmpty()) {
                                message = re.getBody();  // may be HTML but we Html.fromHtml below
                            } else {
                                // Server error lists are joined, so ["a", "b"] becomes "a; b"; if
                                // reading them throws, the exception's own message is used
                                // instead.
                                message = TextUtils.join("; ", re.getErrors());
                            }
                        } catch (Exception ignore) {
                            message = re.getMessage();
                        }
                        // Html.fromHtml drops markup from the body, so only its text goes into the
                        // provider-problem string.
                        Spanned spannedContent = Html.fromHtml(message);
                        suggestion = getString(R.string.library_content_provider_problem, spannedContent.toString());
                    } else {
                        suggestion = e.getMessage();
                    }

                    // The general error broadcast is prefixed with the exception's simple class
                    // name, for example "RestException: " followed by the suggestion.
                    if (downloadingItem != null && suggestion != null) {
                        sendMessageToClient(MSG_DOWNLOAD_GENERAL_ERROR, orderItemId, 0,
                                e.getClass().getSimpleName() + ": " + suggestion);
                    }
                } finally {
                    // Stops this item's tick chain, so no tick for the finished item is pending
                    // when the next item starts.
                    progressHandler.removeCallbacks(postProgress);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the loop ends; id 0 marks the event as not tied to one
            // item.
            sendMessageToClient(MSG_ALL_DOWNLOADS_FINISHED, Long.valueOf(0), 100);
            downloadingItem = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Requested account id from the last start intent; prioritizeAdobeIds tries it first and then
     * clears it.
     */
    String mTryAdobeUserId;

    public byte[] getDeviceKey() {
        return Application.getDeviceKey();
    }

    public String getUUID() {
        return Application.getUUID();
    }

    public void sendMessage(int type, String detail, int num) {
        // Only message type 110 is handled, and only while a task exists; detail must be
        // "done/expected", so "512000/2048000" sets currentPercent to ceil(25.0) = 25.
        if (type == 110 && downloadTask != null) {
            String[] fraction = detail.split("/");
            if (fraction.length > 1) {
                int expected = Integer.parseInt(fraction[1]);
                // An expected size of 0 or less is ignored, which avoids dividing by zero.
                if (expected > 0) {
                    expectedBytes = expected;
                    bytesDownloaded = Integer.parseInt(fraction[0]);
                    currentPercent =
                            (int) Math.ceil(bytesDownloaded * 100d / expectedBytes);
                    // Replacing the pending tick with an immediate post shows the new percentage
                    // without waiting up to 250 ms.
                    progressHandler.removeCallbacks(postProgress);
                    progressHandler.post(postProgress);
                }
            }
        }
    }

    private boolean getContent(OrderItem orderItem) throws Exception {
        return getContent(orderItem, false);
    }

    private boolean getContent(OrderItem orderItem, boolean isRetry) throws Exception {
        // The RMSDK is initialized before each download, because download may need it to fulfill
        // an ACSM token.
        Application.getDLReader().initializeRMSDK();

        download(orderItem);

        return true;
    }

    final Handler progressHandler = new Handler();

    /**
     * Runs on the thread whose Looper created progressHandler; each tick shows the item's
     * percentage, broadcasts MSG_DOWNLOAD_UPDATE, and reposts itself until currentPercent reaches
     * 100.
     */
    final Runnable postProgress = new Runnable() {
        @Override
        public void run() {
            try {
                if (downloadingItem != null) {
                    if (currentPercent > 0) {
                        showNotificationProgress(downloadingItem, currentPercent);
                    }
                    sendMessageToClient(MSG_DOWNLOAD_UPDATE, downloadingItem.id, currentPercent);
                    if (currentPercent < 100) {
                        progressHandler.postDelayed(postProgress, PROGRESS_INTERVAL_MS);
                        // While the current item runs, every id still waiting is announced with
                        // MSG_DOWNLOAD_PENDING on each tick, so clients can mark those items as
                        // queued.
                        if (orderItemQueue != null && !orderItemQueue.isEmpty()) {
                            for (Long orderItemId : orderItemQueue) {
                                sendMessageToClient(MSG_DOWNLOAD_PENDING, orderItemId, 0);
                            }
                        }
                    } else {
                        notifyDownloadVerifying(downloadingItem);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    public File download(OrderItem orderItem) throws Exception {
        Application.createContentPathIfNeeded();

        File contentFile = new File(orderItem.getLocalPath());
        // An existing content file is treated as already downloaded, and it is returned without
        // network access.
        if (!contentFile.isFile()) {
            String localFilePath = contentFile.getAbsolutePath();
            // Swaps the extension for .acsm, so "/x/book.epub" downloads to "/x/book.acsm"; the
            // local path must contain a '.', or substring(0, -1) throws.
            String acsmPath = String.format("%s.acsm", localFilePath.substring(0, localFilePath.lastIndexOf('.')));
            File acsmFile = new File(acsmPath);
            BrunoApi.ProgressListener pl = new BrunoApi.ProgressListener() {
                long total;
                @Override
                public void onStart(long total) {
                    if (total > MIN_PROGRESS_SIZE) {
                        currentPercent = 1;
                        this.total = total;
                    }
                }
                @Override
                public void onProgress(long progress) {
                    if (total > MIN_PROGRESS_SIZE) {
                        // Integer division truncates before rounding, so 15,000 of 40,000 bytes
                        // gives 37, not 38.
                        currentPercent = Math.round((100L * progress) / total);
                    }
                }
            };
            String contentType = BrunoApi.getInstance().download(orderItem, acsmPath, pl);

            if (contentType == null) {
                throw new NullPointerException("Content Type is null");
            }

            // An ACSM token is fulfilled into the real book file; any other content type means the
            // downloaded file is already the book and is renamed into place.
            if (contentType.contains("application/vnd.adobe.adept+xml")) {
                if (acsmFile.isFile()) {
                    fulfillAcsm(contentFile, acsmFile);
                }
            } else {
                acsmFile.renameTo(contentFile);
            }
        }

        // Returns the expected content path, whether or not the file now exists there.
        return contentFile;
    }

    /**
     * A token prefix string; no code here reads it.
     */
    String xmlHeader = "<fulfillmentToken";

    private void fulfillAcsm(final File dstFile, final File acsmFile) {
        final DRMProcessorClient drmClient = DRMProcessorClient.getInstance();
        final List<String> rmsdkErrors = new ArrayList<String>();
        final AdobeLog adobeLog = new AdobeLog("fulfillItem", acsmFile.toString());
        // Without an activated device the method returns at once, leaving the ACSM file in place
        // and throwing no error.
        if (!drmClient.isDeviceActivated()) return;

        DRMProcessorClientAdapter drmProcessorClientListener = new DRMProcessorClientAdapter() {
            @Override
            public void onFulfillmentFinished(Set<String> errors, Uri fulfilledFileUri) {
                String eString = AdobeApi.joinAndLogErrors(errors);
                if (fulfilledFileUri == null) {
                    String msg = "fulfilledFileUri is null; " + eString;
                    adobeLog.push(msg);
                    // the RMSDK's own codes, which AdobeApi reads (severity, "fulfilled by another user")
                    rmsdkErrors.addAll(errors.isEmpty() ? Collections.singleton(msg) : errors);
                } else if (fulfilledFileUri.getPath() == null) {
                    String msg = "fulfilledFileUri.getPath is null; " + eString;
                    adobeLog.push(msg);
                    rmsdkErrors.addAll(errors.isEmpty() ? Collections.singleton(msg) : errors);
                } else {
                    adobeLog.successful(eString);
                    acsmFile.delete();
                    copyToDestination(dstFile, fulfilledFileUri);
                }
            }
        };

        // The listener is registered only while executeFullfillmentOperation runs, and removed
        // afterward.
        drmClient.registerListener(drmProcessorClientListener);

        Application.executeFullfillmentOperation(new Runnable() {
            @Override
            public void run() {
                // retry on network errors, up to NETWORK_RETRIES attempts in total
                for (int retries = 1; ; retries++) {
                    // The shared error list is cleared before each attempt, so the network-error
                    // check sees only the latest attempt.
                    rmsdkErrors.clear();
                    tryFulfillmentWithAllAdobeIds(drmClient, adobeLog, rmsdkErrors, dstFile, acsmFile);
                    String hasError = AdobeApi.containsError("E_STREAM_ERROR|E_ADEPT_NETWORK", rmsdkErrors);

                    // Only stream or network errors retry: the 1st and 2nd attempts may loop
                    // again, and the 3rd always stops.
                    if ( !(hasError != null && retries < NETWORK_RETRIES) ) break;
                }
            }
        });

        drmClient.unregisterListener(drmProcessorClientListener);

        // Errors left from the last attempt become one RMException, which the task turns into a
        // MSG_DOWNLOAD_RM_ERROR broadcast.
        if (!rmsdkErrors.isEmpty()) {
            throw new RMException("Could not fulfill content", rmsdkErrors);
        }
    }

    /**
     * Fulfills the token with each candidate account in turn, moving to the next one only while
     * the RMSDK reports that another user fulfilled the item; success or any other error stops the
     * loop.
     */
    private void tryFulfillmentWithAllAdobeIds(DRMProcessorClient drmClient, AdobeLog adobeLog,
                                               List<String> rmsdkErrors, File dstFile, File acsmFile) {
        Uri dstFileUri = Uri.fromFile(dstFile);
        List<Object[]> tries = prioritizeAdobeIds(drmClient);
        for (Object[] pair : tries) {
            String tryType = (String) pair[0];
            RMActivationRecord tryActivation = (RMActivationRecord) pair[1];
            rmsdkErrors.clear();
            adobeLog.setParams(acsmFile.toString() + ", " + tryType + " "
                            + tryActivation.getUsername() + ", " +tryActivation.getUserID() + ")");
            drmClient.fulfillItem(dstFileUri, acsmFile.getAbsolutePath(), tryActivation.getUserID());

            String isTryAgain = AdobeApi.isFulfilledByAnotherUserError(rmsdkErrors);
            if (isTryAgain == null) {  // won't try again if we succeeded or if it's a different error
                break;
            }
        }
    }

    /**
     * Builds the candidate list in this order: activations matching the requested id tagged "try",
     * then the default activation tagged "default", then every other activation tagged "other".
     * With activations A, B and C, default A and requested B, the order is try B, default A, other
     * C.
     */
    private List<Object[]> prioritizeAdobeIds(DRMProcessorClient drmClient) {
        List<Object[]> tries = new ArrayList<Object[]>();
        // first try the requested adobe id if one was provided
        if (mTryAdobeUserId != null) {
            for (RMActivationRecord archived : drmClient.getActivations()) {
                if (archived.getUserID().equals(mTryAdobeUserId)) {
                    tries.add(new Object[]{"try", archived});
                }
            }
        }
        // next try our default adobe id
        RMActivationRecord defaultActivation = AdobeApi.getPfActivation();
        if (defaultActivation != null) {
            tries.add(new Object[]{"default", defaultActivation});
        }
        // finally try any other activated adobe account we didn't try above
        for (RMActivationRecord archived : drmClient.getActivations()) {
            if ((defaultActivation == null || !archived.getUserID().equals(defaultActivation.getUserID())) &&
                    !archived.getUserID().equals(mTryAdobeUserId)) {
                tries.add(new Object[]{"other", archived});
            }
        }
        // Cleared so the requested id applies to this fulfillment only; later start intents
        // without the extra get no "try" entries.
        mTryAdobeUserId = null;
        return tries;
    }

    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Copies in 1 KB chunks until read returns -1 at end of stream; an existing dst is
        // overwritten.
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Moves one newly appeared book file into result; names listed under pathToContent are
     * resolved against result's parent directory.
     */
    public void renameContentFile(File result, File pathToContent, final String[] existingEpubs) {
        String[] filenames = pathToContent.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // With no list of earlier files every entry is accepted; otherwise only .epub or
                // .pdf names that were not present before.
                if (existingEpubs == null) {
                    return true;
                }

                return (filename.endsWith(".epub") || filename.endsWith(".pdf"))
                        && !ArrayUtils.contains(existingEpubs, filename);
            }
        });

        if (filenames == null || filenames.length == 0) {
            // nothing to rename
        } else {
            // The last name returned by File.list is taken, and File.list guarantees no order.
            String filename = filenames[filenames.length - 1];
            File fulfillFile = new File(result.getParent(), filename);
            fulfillFile.renameTo(result);
        }
    }

    private boolean createAndActivateAdobeIfNeeded(String reason) throws ConnectException, RestException, IOException {
        Account account = BrunoApi.getInstance().getCurrentAccount();
        // An account with no email gets a new link, is refreshed to read the issued credentials
        // and is then activated, with currentPercent rising by 10, 5 and 10, so 1 becomes 26.
        if (account.adobeEmail == null) {
            AdobeIdLink adobeIdLink = new AdobeIdLink();
            BrunoApi.getInstance().createAdobeIdLink(adobeIdLink);
            currentPercent += 10;
            account = BrunoApi.getInstance().refreshAccount();
            currentPercent += 5;
            AdobeApi.getInstance().activateAdobe(account.adobeEmail, account.adobePassword, reason + ":create-new");
            currentPercent += 10;
        } else if (AdobeApi.isEmailActivated(account.adobeEmail) == null) {
            AdobeApi.getInstance().activateAdobe(account.adobeEmail, account.adobePassword, reason + ":exists");
        }
        // Errors gathered by AdobeApi in either branch abort the item as an RMException.
        if (AdobeApi.hasErrors()) {
            throw new RMException("Could not activate device", AdobeApi.getErrors());
        }
        return true;
    }

    public String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }


    /**
     * Tries a rename first and copies only when the rename fails; exceptions go to the trace
     * handler and are not thrown, so fulfillAcsm does not see a failed copy.
     */
    private void copyToDestination(File dstFile, Uri fulfilledFileUri) {
        try {
            if (fulfilledFileUri != null) {
                String path = fulfilledFileUri.getPath();
                File fulfilledFile = new File(path);
                if (fulfilledFile.isFile()) {
                    // fall back to copying when the file can't be moved
                    if (!fulfilledFile.renameTo(dstFile)) {
                        copy(fulfilledFile, dstFile);
                        if (dstFile.isFile()) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.postTrace(e);
        }
    }

    /**
     * Queues each item with a PendingIntent that opens the library, and no Adobe user id. Access
     * codes (negative copies of their book) have nothing to download and are skipped.
     */
    public static void startDownload(List<OrderItem> items) {
        // A null or empty list starts nothing, and each remaining item goes through the
        // single-item startDownload, which sends one start intent per item.
        if (items != null && !items.isEmpty()) {
            for (OrderItem item : items) {
                if (item.isAccessCode) continue;
                Intent resultIntent = BookstoreActivity.newIntentAtLibrary(Application.getContext());
                PendingIntent resultPendingIntent = PendingIntent.getActivity(Application.getContext(), 0,
                        resultIntent, 0);
                DownloadService.startDownload(Application.getContext(), item, resultPendingIntent, null);
            }
        }
    }
}
