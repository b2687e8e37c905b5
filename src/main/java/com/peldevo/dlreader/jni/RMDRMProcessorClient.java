package com.peldevo.dlreader.jni;

import android.net.Uri;

import com.peldevo.dlreader.DRMProcessorClient;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashSet;

/**
 * A DRM handler.
*/
public final class RMDRMProcessorClient {

	private static final String TAG = "DL Reader [RMDRMProcessorClient]";

	private HashSet<String> errorMessages;
	private String followUpUrl;
	private String fulfillmentUri;

	/**
	 * Default constructor
	 */
	public RMDRMProcessorClient() {
		super();
		errorMessages = new HashSet<String>();
	}

	/**
	 * Prevent cloning
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Built as a path only, with no scheme; when no fulfillment file was received, the path is
	 * null.
	 */
	private Uri getFulfillmentUri() {
		Uri.Builder b = new Uri.Builder();
		b.path(this.fulfillmentUri);
		return b.build();
	}

	private Uri getFollowUpUri() {
		Uri followUpUri = null;
		if (this.followUpUrl != null) {
			followUpUri = Uri.parse(this.followUpUrl);
		}
		return followUpUri;
	}

	/**
	 * Receive an error from JNI
	 * @param error the error
	 */
	public void receiveErrorFromJNI(String error) {
		this.errorMessages.add(error);
	}

	/**
	 * Receive a fulfillment filename from JNI
	 * @param fulfillmentFilename filename of fulfillment
	 */
	public void receiveFulfillmentFilenameFromJNI(String fulfillmentFilename) {

		if (fulfillmentFilename.contains("file://")) {
			File storage = new File("/mnt");
			if (storage.exists()) {
				fulfillmentFilename = fulfillmentFilename.replace("file://",
						"/mnt");
			} else {
				fulfillmentFilename = fulfillmentFilename
						.replace("file://", "");
			}
		}

		// Percent escapes are decoded, e.g. %20 becomes a space.
		this.fulfillmentUri = URLDecoder.decode(fulfillmentFilename);
	}

	/**
	 * Receive a URL from JNI
	 * @param urlFromJNI URL of action
	 */
	public void receiveURLFromJNI(String urlFromJNI) {
		this.followUpUrl = urlFromJNI;
	}

	/**
	 * JNI notifies us when activation is finished (whether it was successful or not).
	 */
	public void activationFinished() {
		// Errors collected during the run are passed on, then cleared so the next operation starts
		// empty.
		DRMProcessorClient.getInstance().finishActivation(this.errorMessages);
		this.errorMessages.clear();
	}

	/**
	 * JNI notifies us when deactivation is finished (whether it was successful or not).
	 */
	public void deactivationFinished() {
		DRMProcessorClient.getInstance().finishDeactivation(this.errorMessages);
		this.errorMessages.clear();
	}

	/**
	 * JNI notifies us when fulfillment is finished (whether it was successful or not).
	 */
	public void fulfillmentFinished() {
		DRMProcessorClient.getInstance().finishFulfillment(this.errorMessages,
				this.getFulfillmentUri());
		this.errorMessages.clear();
		// Cleared so a later fulfillment cannot reuse this file.
		this.fulfillmentUri = null;
	}
	
	/**
	 * JNI notifies us when account joining is finished (whether it was successful or not).
	 */
	public void joinAccountsFinished() {
		DRMProcessorClient.getInstance().finishJoinAccounts(this.errorMessages,
				this.getFollowUpUri());
		this.errorMessages.clear();
		this.followUpUrl = null;
	}

	/**
	 * Activate the device
	 * @param userName user name
	 * @param password password
	 * @param activationURL URL of activation
	 * @param redirectManager redirect manager
	 */
	public native void activateDevice(String userName, String password,
			String activationURL, Object redirectManager);

	/**
	 * Activate joined accounts
	 * @param redirectManager redirect manager
	 */
	public native void activateJoinedAccounts(Object redirectManager);

	/**
	 * Deactivate a device.
	 * @param redirectManager redirect manager
	 */
	public native void deactivateDevice(Object redirectManager);

	/**
	 * Fulfill a book.
	 * @param url adobe ids url
	 * @param redirectManager redirect manager
	 * @param fulfillmentUrl fulfillment url
	 */
	public native void fulfillBook(String url, Object redirectManager,
			String fulfillmentUrl);

	/**
	 * Get the device fingerprint.
	 * @return a byte array containing the fingerprint
	 */
	public native byte[] getDeviceFingerprint();

	/**
	 * Get list of activated users.
	 * @return the list
	 */
	public native String[] getListOfActivatedUsers();

	/**
	 * Get list of activations.
	 * @return the list
	 */
	public native RMActivationRecord[] getListOfActivations();

	/**
	 * Join accounts
	 * @param challenge NCX string
	 * @param redirectManager redirect manager
	 * @param loginURL URL of login
	 * @param sessionToken session token
	 */
	public native void joinAccounts(String challenge, String redirectManager,
			String loginURL, Object sessionToken);

	/**
	 * Sign an authentication challenge.
	 * @param challenge the transaction ID of the ACS4 auth response
	 * @param sessionKey Session=TOKEN_ID value
	 * @return a byte array containing the fingerprint
	 */
	public native byte[] signChallenge(String challenge, String sessionKey);

}
