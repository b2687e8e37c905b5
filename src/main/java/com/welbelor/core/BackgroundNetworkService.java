package com.welbelor.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.activeandroid.query.Select;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.activemodels.NetworkQueue;
import com.welbelor.db.JsonHelper;
import com.welbelor.db.RestJsonConnectionAdapter;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.util.ExceptionUtil;
import com.welbelor.util.RestException;

import java.util.Date;

/**
 * Push network messages that the user has <b>initiated</b> but has been queued because
 * there is no internet when the user triggered the request.
 *
 */

public class BackgroundNetworkService extends Service {

    final static public String TAG = Application.TAG("BgNetworkSvc");
    static private final boolean DEBUG = false;

    /** Delay before a failed request is retried -- some errors will permanently prevent certain requests
     * from processing, so we want to avoid slamming the server with back-to-back requests.
     */
    public static final long RETRY_INTERVAL_MS = 60000; // 1 MIN


    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    private boolean running = false;

    /**
     * Kick off processing of queued network requests
     */
    public static void startPushing()
    {
        Context context = Application.getContext();
        // start the service, which processes the network queue
        Intent serviceIntent = new Intent(context, BackgroundNetworkService.class);
        context.startService(serviceIntent);
    }

    @Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}


    // Class used for the client Binder.  Because we know this service always
    // runs in the same process as its clients, we don't need to deal with IPC.
    public class LocalBinder extends Binder {
    	BackgroundNetworkService getService() {
            // Return this instance of BackgroundNetworkService so clients can call public methods
            return BackgroundNetworkService.this;
        }
    }

	public void onCreate() {
	}


	/** Deprecated.  Use onStartCommand() instead.
	 */
	public void onStart(Intent intent, int startId)
	{
	    handleCommand(intent);
	}  // end onStart()


	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    handleCommand(intent);
	    // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
	    // then runs again and re-enters processQueuedMessages.
	    return START_STICKY;
	}  // end onStartCommand()


    public void onDestroy() {
        super.onDestroy();
    }


    public void handleCommand(Intent intent) {
        processQueuedMessages();
    }

    public void processQueuedMessages()
    {
        // If we've already started processing, just listen for additional items.
        if (running) {
            return;
        }

        running = true;

        new Spinner<Void, Void>(this, null) {
            NetworkQueue current;

            @Override
            protected Void run(Void... params) throws Exception {

                // Each pass re-queries the table, so rows added while the loop runs are picked up;
                // the loop ends once no row is due.
                for ( ; ; ) {

                    // Only rows whose next_try_at is already past are selected, so a row pushed
                    // back by RETRY_INTERVAL_MS is skipped until its time comes.
                    current = new Select().from(NetworkQueue.class).
                            where("next_try_at < ?", System.currentTimeMillis()).
                            executeSingle();

                    if (current == null) {
                        return null;
                    }

                    processNetworkQueue(current);
                }
            }

            @Override
            protected void onException(Exception exception) {
                endProcessing();
            }

            @Override
            protected void onSuccess(Void result) {
                endProcessing();

                current = null;
            }
        }.execute();
    }

    /**
     * Clears the running flag before stopping, so a later startPushing starts a fresh worker.
     */
    private void endProcessing() {
        // Whether successful or not, say we're no longer running.
        running = false;

        // Stop the service; it is started again when more requests need pushing.
        stopSelf();
    }

    /**
     * Sends one queued request; the row is deleted on success or on a permanent error, and
     * otherwise rescheduled.
     */
    private void processNetworkQueue(NetworkQueue networkQueue)
    {
        RestJsonConnectionAdapter rest = new RestJsonConnectionAdapter();
        // Stays null for DELETE and for any unrecognised action, so those rows are deleted without
        // processing a response.
        String allResults = null;
        try {
            if ("POST".equals(networkQueue.getAction())) {
                allResults = rest.doPost(networkQueue.getUri(), null, networkQueue.getBodyJson());
            }
            else if ("PUT".equals(networkQueue.getAction())) {
                allResults = rest.doPut(networkQueue.getUri(), null, networkQueue.getBodyJson());
            }
            else if ("DELETE".equals(networkQueue.getAction())) {
                rest.doDelete(networkQueue.getUri(), null);
            }

            if (allResults != null) {
                processResults(networkQueue, allResults);
            }

            networkQueue.delete();
        }
        catch (Exception e) {
            // Certain fatal errors should prevent the request from ever being processed.
            // Figure out what type of rest error we have, etc.
            RestException re = ExceptionUtil.findCause(e, RestException.class);

            // Not found, unauthorized and 400 responses are treated as permanent, so retrying
            // would fail the same way and the row is dropped.
            if (re != null &&
                    (re.isItemNotFound() || re.isUnauthorized() || re.getStatusCode() == 400)) {

                networkQueue.delete();
                return;
            }



            // Otherwise keep the request and retry it after our retry interval.
            networkQueue.setNextTryAt(new Date(System.currentTimeMillis() + RETRY_INTERVAL_MS));
            networkQueue.save();
        }
    }  // end processNetworkQueue()

    private void processResults(NetworkQueue networkQueue, String allResults) {
        // Only responses from these endpoints carry an account body, and that body replaces the
        // locally stored account.
        if (networkQueue.getUri().contains("account/newsletters") ||
                networkQueue.getUri().contains("account/adobe_joins")) {

            BrunoApi api = BrunoApi.getInstance();
            Account account = JsonHelper.fromJson(Account.class, allResults);
            api.saveLocalAccount(allResults, account);
        }
    }  // end processResults()
}  // end class BackgroundNetworkService
