/*
 * Holds the license details of a DRM-protected book as eight strings set once in the constructor.
 * There are no setters, so the values never change afterwards, and each getter returns its field
 * exactly as stored.
 */
package com.peldevo.dlreader.jni;

/**
 * Container of information relating to the license a DRM WARP Book is associated with
 */
public class RMLicenseMetadata {
	
	private String userID;
	private String resourceID;
	private String voucherID;
	private String licenseURL;
	private String operatorURL;
	private String fulfillmentID;
	private String distributorID;
	private String licensee;
	
	/**
	 * Arguments are stored in the order given, with no null or empty checks, so any getter may
	 * return null. Callers must keep the argument order, because every parameter has the same
	 * String type.
	 */
	public RMLicenseMetadata(String userID, String resourceID, String voucherID, String licenseURL, String operatorURL, String fulfillmentID, String distributorID, String licensee) {
		this.userID = userID;
		this.resourceID = resourceID;
		this.voucherID = voucherID;
		this.licenseURL = licenseURL;
		this.operatorURL = operatorURL;
		this.fulfillmentID = fulfillmentID;
		this.distributorID = distributorID;
		this.licensee = licensee;
	}
	
	public String getUserID() {
		return this.userID;
	}
	
	public String getResourceID() {
		return this.resourceID;
	}
	
	public String getVoucherID() {
		return this.voucherID;
	}
	
	public String getLicenseURL() {
		return this.licenseURL;
	}
	
	public String getOperatorURL() {
		return this.operatorURL;
	}
	
	public String getFulfillmentID() {
		return this.fulfillmentID;
	}
	
	public String getDistributorID() {
		return this.distributorID;
	}

	public String getLicensee() {
		return this.licensee;
	}
}
