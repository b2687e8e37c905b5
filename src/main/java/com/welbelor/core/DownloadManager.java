package com.welbelor.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Manage background communication with the background Download Service.
 */
public class DownloadManager {

	public static final String TAG = Application.TAG("DownloadManager");
	static private final boolean DEBUG = false;

	DownloadListener client;

	/**
	 * This is the object that receives everything that comes in off the broadcast channel.
	 *
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle dataBundle = intent.getExtras();
			if (dataBundle != null) {
				DownloadNotice message = dataBundle.getParcelable("notice");
				DownloadManager.this.handleMessage(message);
			}
		}
	};

	// ////

	public void doBindService(Context ctx, DownloadListener cli) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ctx.registerReceiver(mMessageReceiver, new IntentFilter(DownloadService.DOWNLOAD_NOTICE_INTENT), Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.registerReceiver(mMessageReceiver, new IntentFilter(DownloadService.DOWNLOAD_NOTICE_INTENT));
		}
		// Register the UI client listener, we will throw events at this.
		client = cli;
	}

	public void doUnbindService(Context context) {
		context.unregisterReceiver(mMessageReceiver);
	}

	/** Try to send the message to the client.
	 * 
	 * @param notice
	 * @return true if successful. false if error.
	 */
	boolean handleMessage(DownloadNotice notice) {

		try {
			if (client != null) {
				// These numeric codes must match the values the service puts in
				// DownloadNotice.what.
				switch (notice.getWhat()) {

				case 3:  // download progress
					client.downloadUpdate(notice.getOrderItemId(), notice.getPercentage());
					break;

				case 4:  // download finished
					client.downloadFinished(notice.getOrderItemId());
					break;

                case 12:  // download pending
                    client.downloadPending(notice.getOrderItemId());
                    break;

				case 7:  // all downloads finished
					client.allDownloadsFinished();
					break;

				case 8:  // download canceled
					client.downloadCanceled(notice.getOrderItemId());
					break;

				case 9:  // cancel failed
					client.cancelFailed();
					break;

				case 6:  // download starting
					client.downloadStarting(notice.getOrderItemId());
					break;

				case 10:  // network error
					client.networkError(notice.getOrderItemId());
					break;

				case 11:  // general error
					String message = notice.getError();
					client.generalError(notice.getOrderItemId(), message);
					break;

                case 13:  // rights management exception
                    ArrayList<String> errorCodes = notice.getRmErrors();
                    client.onDownloadRMException(notice.getOrderItemId(), errorCodes);
                    break;

				case 20:  // service ready
					client.serviceReady();
					break;

				case 5:  // service finishing
					client.serviceFinishing();
					break;
				}
			}
		}
		catch (Exception e) {
			// This can happen if what/bundle cannot be returned to our received context
			// but we do not care.
			return false;
		}
		return true;
	}  // end handleMessage
}
