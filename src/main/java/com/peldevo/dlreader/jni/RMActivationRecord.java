package com.peldevo.dlreader.jni;

/**
 * One activation (Adobe ID) known to the RMSDK on this device, as listed by
 * RMDRMProcessorClient.getListOfActivations().
 */
public class RMActivationRecord {
	private final String userID;
	private final String username;
	private final boolean hasCredentials;

	/**
	 * Called by the native library when it lists the activations.
	 */
	public RMActivationRecord(String userID, String username, boolean hasCredentials) {
		this.userID = userID;
		this.username = username;
		this.hasCredentials = hasCredentials;
	}

	public String getUserID() {
		return userID;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Whether the record holds the DRM credentials the RMSDK needs to open content of this user.
	 */
	public boolean getHasCredentials() {
		return hasCredentials;
	}
}
