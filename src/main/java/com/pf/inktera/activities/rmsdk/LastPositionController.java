package com.pf.inktera.activities.rmsdk;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pf.bruno.R;
import com.welbelor.activemodels.LastPosition;
import com.welbelor.core.Application;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.RestException;
import com.welbelor.util.Utils;

import java.util.Date;

/**
 * Keeps the reading position of one item in LastPosition, pushes it to the server through the
 * network queue, and offers to jump to a position read later on another device.
 */
public class LastPositionController {

	public interface DelegateListener {
		void onJumpToRemotePosition(String locator);
	}

	private static final String DEVICE = "Android Device";

	ReaderActivity mReaderActivity;

	String mItemKey;

	DelegateListener mDelegate;

	/**
	 * Set by onChangeLastPosition's thread, then read and cleared in the background Runnable.
	 */
	volatile boolean mNeedsPush = false;

	public LastPositionController(ReaderActivity readerActivity, String itemKey) {
		mReaderActivity = readerActivity;
		mItemKey = itemKey;
		// The check starts before setDelegate can run. A remote position accepted while mDelegate
		// is null is saved but not jumped to.
		checkRemotePosition();
	}

	public void setDelegate(DelegateListener delegate) {
		mDelegate = delegate;
	}

	/**
	 * Fetches the server's position in the background and offers it when it is newer than the
	 * local one.
	 */
	void checkRemotePosition() {
		// Without a network connection, nothing here retries the check.
		if (!NetworkUtil.isNetworkConnected(mReaderActivity)) {
			return;
		}
		Application.executeBackground(new Runnable() {
			public void run() {
				try {
					final LastPosition remote = LastPosition.remoteGet(mItemKey);
					if (isRemoteNewer(LastPosition.find(mItemKey), remote)) {
						offerRemotePosition(remote);
					}
				} catch (RestException e) {
					// 404: no position on the server yet
					if (!e.isItemNotFound()) {
						Utils.sendAndLog("could not get last position", e);
					}
				} catch (Throwable t) {
					Utils.sendAndLog("could not get last position", t);
				}
			}
		});
	}

	/**
	 * The remote position is offered when it is elsewhere than the local one and saved later, or
	 * when there is no local one.
	 */
	static boolean isRemoteNewer(LastPosition local, LastPosition remote) {
		// Example: local at A saved 10:00, remote at B saved 10:05, so remote is offered. The same
		// locator is never offered whatever the times. A remote without updatedAt is never offered
		// when a local position exists.
		if (remote == null || remote.getLocator() == null) {
			return false;
		}
		if (local == null || local.getLocator() == null) {
			return true;
		}
		return !remote.getLocator().equals(local.getLocator())
				&& remote.getUpdatedAt() != null
				&& (local.getUpdatedAt() == null || remote.getUpdatedAt().after(local.getUpdatedAt()));
	}

	void offerRemotePosition(final LastPosition remote) {
		ActivityUtil.runOnUiThreadSafely(mReaderActivity, new Runnable() {
			public void run() {
				new AlertDialog.Builder(mReaderActivity)
						.setMessage(mReaderActivity.getString(R.string.rmsdk_remote_position,
								remote.getHumanProgress()))
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (mDelegate != null) {
									mDelegate.onJumpToRemotePosition(remote.getLocator());
								}
								// The remote updatedAt is kept, so the next check sees the same
								// locator and offers nothing. This save leaves mNeedsPush unset,
								// so the position is not pushed back.
								Application.executeBackground(new Runnable() {
									public void run() {
										savePosition(remote.getLocator(), remote.getProgress(),
												remote.getHumanProgress(), remote.getUpdatedAt());
									}
								});
							}
						}).show();
			}
		});
	}

	/**
	 * Saves the position locally; the push waits for pushLastPositionIfNeeded. Runs on a
	 * background thread.
	 */
	public void onChangeLastPosition(String itemKey, String locator, double progress,
			String humanProgress) {
		// Positions of other items and null locators are ignored.
		if (locator != null && itemKey.equals(mItemKey)) {
			savePosition(locator, progress, humanProgress, new Date());
			mNeedsPush = true;
		}
	}

	void savePosition(String locator, Double progress, String humanProgress, Date updatedAt) {
		LastPosition row = LastPosition.findOrCreate(mItemKey);
		Account account = BrunoApi.getInstance().getCurrentAccount();
		row.setAccountId(account != null ? account.id : null);
		row.setDevice(DEVICE);
		row.setLocator(locator);
		row.setProgress(progress);
		row.setHumanProgress(humanProgress);
		// createdAt is set once, on the row's first save.
		if (row.getCreatedAt() == null) {
			row.setCreatedAt(new Date());
		}
		row.setUpdatedAt(updatedAt);
		row.save();
	}

	/**
	 * Queues the saved position for the server if it changed since the last push. Runs after the
	 * saves already queued on the background thread.
	 */
	public void pushLastPositionIfNeeded() {
		Application.executeBackground(new Runnable() {
			public void run() {
				try {
					if (mNeedsPush) {
						// The flag is cleared before the push, so a save made during the push sets
						// it again. If remotePut throws, the position waits for the next change.
						mNeedsPush = false;
						LastPosition row = LastPosition.find(mItemKey);
						if (row != null) {
							row.remotePut();
						}
					}
				} catch (Throwable t) {
					Utils.sendAndLog("could not push last position", t);
				}
			}
		});
	}
}
