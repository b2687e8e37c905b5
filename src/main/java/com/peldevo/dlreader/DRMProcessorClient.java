package com.peldevo.dlreader;

import android.net.Uri;

import com.peldevo.dlreader.jni.RMActivationRecord;
import com.peldevo.dlreader.jni.RMDRMProcessorClient;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A singleton providing a convenient wrapper for a {@link RMDRMProcessorClient} instance. It provides methods 
 * that handle some but not all the details of the DRM processor client, allowing you to make calls that will be 
 * processed by RMSDK, and the ability to register callbacks to be alerted to the results of your calls.
 * <p>
 * Broadcasting these callbacks allows you to register Activities for receiving operation completed callbacks 
 * on demand, rather than only being able to receive the callbacks for the Activity from which a call was made 
 * using the RMSDK.
 */
public final class DRMProcessorClient {

	private static final String TAG = "DL Reader [DRMProcessorClient]";

	// Singleton instance.
	private static DRMProcessorClient instance;

	// Wrapped DRMProcessorClient object.
	private RMDRMProcessorClient client;

	private Set<DRMProcessorClientListener> listeners;

	// Activation records
	private List<RMActivationRecord> activations = null;

	private List<RMActivationRecord> activationsWithCredentials = null;

	private boolean fulfilling = false;

	private Uri fulfillmentItemId;

	private boolean displayError = false;

	// -----------------------------------------------------------------------
	// Constructor and instance fetching
	// -----------------------------------------------------------------------
	private DRMProcessorClient() {
		client = new RMDRMProcessorClient();
		listeners = new HashSet<DRMProcessorClientListener>();
	}

	public static DRMProcessorClient getInstance() {
		if (instance == null) {
			instance = new DRMProcessorClient();
		}

		return instance;
	}

	/*
	 * Disallow cloning of this class, since it is a singleton.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	// -----------------------------------------------------------------------
	// Simple public interface methods
	// -----------------------------------------------------------------------

	/**
	 * Register a new listener to be notified of DRM-related events
	 * 
	 * @param listener
	 *            The listener to register
	 * @return <code>true</code> if the listener was not previously added.
	 */
	public boolean registerListener(DRMProcessorClientListener listener) {
		return listeners.add(listener);
	}

	/**
	 * Unregister a listener currently waiting to be notified of DRM-related
	 * events
	 * 
	 * @param listener
	 *            The listener to remove
	 * @return <code>true</code> if the listener was previously registered.
	 */
	public boolean unregisterListener(DRMProcessorClientListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Activate this device for future fulfillment operations.
	 * 
	 * @param username
	 * @param password
	 * @param authProvider
	 */
	public void activateDevice(final String username, final String password,
			final String authProvider) {
		// The client passes itself as its own callback target, so results come back through the
		// finish methods below.
		client.activateDevice(username, password, authProvider, client);
		// Because the above call (to the RMSDK) is not returning synchronously,
		// we have to
		// call this method here immediately after activation so that activation
		// records are
		// updated without waiting for a call back from the RMSDK
		updateActivationRecords();
	}

	/**
	 * This method is used to initiate activation after having joined accounts.
	 * 
	 * @see activateDevice
	 */
	public void activateJoinedAccounts() {
		// Run after joinAccounts has completed, when activation is to follow.
		client.activateJoinedAccounts(client);
	}

	/**
	 * Joins this device's accounts to the specified account.
	 */
	public void joinAccounts(String username, String activationURL,
			String subject) throws IllegalArgumentException {
		// All three arguments must be non-null or nothing is sent to the RMSDK.
		if (username != null && activationURL != null && subject != null) {
			client.joinAccounts(username, activationURL, subject, client);
		} else {
			throw new IllegalArgumentException(
					"Arguments for joinAccounts() must be non-null.");
		}
	}

	/**
	 * Deactivate this device from its current activation provider(s).
	 */
	public void deactivateDevice() {
		client.deactivateDevice(client);
		// Because the above call (to the RMSDK) is not returning synchronously,
		// we have to
		// call this method here immediately after deactivation so that
		// activation records are
		// updated without waiting for a call back from the RMSDK
		updateActivationRecords();
	}

	/**
	 * Change the current list of activations.
	 */
	public void updateActivationRecords() {
		RMActivationRecord[] activationArray = client.getListOfActivations();
		if (activationArray != null && activationArray.length != 0) {
			// Credentialed records are packed at the front; the list is trimmed to their count
			// below.
			RMActivationRecord[] activeArray = new RMActivationRecord[activationArray.length];
			int activeCount = 0;
			for (int i = 0; i < activationArray.length; ++i) {
				if (activationArray[i].getHasCredentials()) {
					activeArray[activeCount] = activationArray[i];
					++activeCount;
				}
			}
			activations = Arrays.asList(activationArray);
			if (activeCount != 0) {
				// Only the filled slots are kept, so this list holds no null entries.
				activationsWithCredentials = Arrays.asList(Arrays.copyOf(activeArray, activeCount));
			} else {
				// Null rather than an empty list, so isDeviceActivated can rely on a null check.
				activationsWithCredentials = null;
			}
		} else {
			// Both lists become null, not empty, when the SDK reports no activations.
			activations = null;
			activationsWithCredentials = null;
		}
	}

	/**
	 * Returns the list of activation records that we currently have on this
	 * device.
	 * <p>
	 * Note that calling {@link #updateActivationRecords()} will update this
	 * list.
	 * 
	 * @return the list of activation records.
	 */
	public List<RMActivationRecord> getActivations() {
		return activations;
	}

	/**
	 * Returns the list of activation records such that each one contains
	 * DRM credentials that RMSDK can use to validate the user.
	 * <p>
	 * Note that calling {@link #updateActivationRecords()} will update this
	 * list.
	 * 
	 * @return the list of activation records with DRM credentials
	 */
	public List<RMActivationRecord> getActivationsWithCredentials() {
		return activationsWithCredentials;
	}

	/**
	 * Returns true if the device is currently activated.
	 */
	public boolean isDeviceActivated() {
		// If we have at least one activation with credentials,
		// we are currently activated; otherwise, we aren't.
		return (activationsWithCredentials != null);
	}

	/**
	 * This method starts the process of "fulfilling" the ACSM file. Fulfilling
	 * the book will make it available for reading.
	 * <p>
	 * To know when fulfillment will have succeeded or failed, you should
	 * register an {@link DRMProcessorClientListener} as a listener for
	 * the current instance.
	 * 
	 * @param fulfillmentItemId
	 *            The Uri that should be used for accessing this item
	 * @param localURL
	 *            the local path of the ACSM file
	 */
	public void fulfillItem(Uri fulfillmentItemId, String localURL) {
		fulfillItem(fulfillmentItemId, localURL, null);
	}

	/**
	 * This method starts the process of "fulfilling" the ACSM file. Fulfilling
	 * the book will make it available for reading.
	 * <p>
	 * To know when fulfillment will have succeeded or failed, you should
	 * register an {@link DRMProcessorClientListener} as a listener for
	 * the current instance. Its
	 * {@link DRMProcessorClientListener#onFulfillmentFinished(Set, Uri)} method
	 * will be invoked following fulfillment.
	 * 
	 * @param fulfillmentItemId
	 *            The Uri that should be used for accessing this item
	 * @param localURL
	 *            the local path of the ACSM file; nothing is fulfilled if it
	 *            does not exist
	 * @param defaultUserId
	 *            the ID of the user to try first for activating this item. If
	 *            this parameter is <code>null</code>, then it has no effect
	 */
	public void fulfillItem(Uri fulfillmentItemId, String localURL,
			String defaultUserId) {
		// The id and the fulfilling flag are set even when the file is missing, so isFulfilling
		// can stay true with no request made.
		setFulfillmentItemId(fulfillmentItemId);
		setFulfilling(true);

		File acsmFile = new File(localURL);
		if (acsmFile.exists()) {
			client.fulfillBook("file://" + localURL, client, defaultUserId);
		}
	}

	/**
	 * Returns the ID of the last item you attempted to fulfill.
	 * 
	 * @return the item ID
	 */
	public Uri getFulfillmentId() {
		return fulfillmentItemId;
	}

	/**
	 * Keeps track of the item this object is currently trying to fulfill
	 * 
	 * @param id
	 *            the item ID to set, or <code>null</code> if you want to
	 *            indicate this object isn't in the process of fulfilling
	 *            anything.
	 */
	private void setFulfillmentItemId(Uri id) {
		fulfillmentItemId = id;
	}

	/**
	 * Sets whether this object is in the middle of fulfilling something.
	 * 
	 * @param isFulfilling
	 */
	public void setFulfilling(boolean isFulfilling) {
		fulfilling = isFulfilling;
	}

	/**
	 * Returns <code>true</code> if this object is currently in the process of
	 * fulfilling an item.
	 * <p>
	 * Note that this will be <code>false</code> if you haven't called
	 * {@link #setFulfilling(boolean)}.
	 */
	public boolean isFulfilling() {
		return fulfilling;
	}

	/**
	 * Returns <code>true</code> if this object is currently showing an error to
	 * the user.
	 */
	public boolean shouldDisplayError() {
		return displayError;
	}

	/**
	 * Should be set whenever an error is shown
	 * 
	 * @param displayError
	 */
	public void setDisplayError(boolean displayError) {
		this.displayError = displayError;
	}

	/**
	 * Notify listeners that activation has completed.
	 * 
	 * @param messages
	 *            A set of error messages emitted from the RMSDK following the
	 *            completion of activation
	 */
	public void finishActivation(Set<String> messages) {
		// Records are refreshed before listeners run, so they see the new activation state.
		updateActivationRecords();
		if (messages == null) {
			// Listeners always get a non-null set, which is empty when there were no messages.
			messages = new HashSet<String>();
		}

		if (!listeners.isEmpty()) {
			// We copy listeners into a new Set to prevent ConcurrentModificationExceptions
			// if the list of registered receivers changes while we're firing events.
			Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(
					listeners);
			for (DRMProcessorClientListener listener : listenersCopy) {
				listener.onActivationFinished(messages);
			}
		}
	}

	/**
	 * Notify listeners that deactivation has completed.
	 * 
	 * @param messages
	 *            A set of error messages emitted from the RMSDK following the
	 *            completion of deactivation
	 */
	public void finishDeactivation(Set<String> messages) {
		// Records are refreshed before listeners run, so they see the new activation state.
		updateActivationRecords();
		if (messages == null) {
			messages = new HashSet<String>();
		}

		if (!listeners.isEmpty()) {
			// We copy listeners into a new Set to prevent ConcurrentModificationExceptions
			// if the list of registered receivers changes while we're firing events.
			Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(
					listeners);
			for (DRMProcessorClientListener listener : listenersCopy) {
				listener.onDeactivationFinished(messages);
			}
		}
	}

	/**
	 * Notify listeners that fulfillment has completed.
	 * 
	 * @param messages
	 *            A set of error messages emitted from the RMSDK following the
	 *            completion of fulfillment
	 */
	public void finishFulfillment(Set<String> messages, Uri bookUri) {
		if (messages == null) {
			messages = new HashSet<String>();
		}

		if (!listeners.isEmpty()) {
			// We copy listeners into a new Set to prevent ConcurrentModificationExceptions
			// if the list of registered receivers changes while we're firing events.
			Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(
					listeners);
			for (DRMProcessorClientListener listener : listenersCopy) {
				listener.onFulfillmentFinished(messages, bookUri);
			}
		}
	}

	/**
	 * Notify listeners that join accounts has completed.
	 * 
	 * @param messages
	 *            A set of error messages emitted from the RMSDK following the
	 *            completion of account-joining
	 */
	public void finishJoinAccounts(Set<String> messages, Uri providerPickerUri) {
		if (messages == null) {
			messages = new HashSet<String>();
		}

		if (!listeners.isEmpty()) {
			// We copy listeners into a new Set to prevent
			// ConcurrentModificationExceptions
			// if the list of registered receivers changes while we're firing
			// events.
			Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(
					listeners);
			for (DRMProcessorClientListener listener : listenersCopy) {
				listener.onJoinAccountsFinished(messages, providerPickerUri);
			}
		}
	}

	/**
	 * Signs the challenge for the given user.
	 * 
	 * @param challenge
	 * @return response to challenge
	 */
	public byte[] signChallenge(String username, String challenge) {
		return client.signChallenge(username, challenge);
	}

	/**
	 * @return the fingerprint for the device.
	 */
	public byte[] getDeviceFingerprint() {
		return client.getDeviceFingerprint();
	}

}
