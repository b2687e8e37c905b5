package com.peldevo.dlreader;

import android.net.Uri;

import java.util.Set;

/**
 * Interface that allows us to achieve the "observer" pattern.
 * Classes implementing this interface are registered via the
 * {@link DRMProcessorClient#registerListener} method and will
 * be alerted to events broadcast by calls to the DRMProcessorClient.
 * 
 * Thus it makes sense for Activities and other objects interested
 * in activating and/or fulfilling rights-protected content to implement
 * this listener interface.
 */
public interface DRMProcessorClientListener {

	/**
	 * Handle the case where the user has finished activating a
	 * new account or selecting from his or her listed accounts
	 * 
	 * @param messages
	 * 		A set of error messages emitted from the RMSDK following
     *		the completion of activation	 
	 */
	public abstract void onActivationFinished(Set<String> messages);
	
	/**
     * Notify listeners that deactivation has completed.
     * 
     * @param messages A set of error messages emitted from the RMSDK following
     *        the completion of deactivation
     */
    public abstract void onDeactivationFinished(Set<String> messages);
	
	/**
	 * Handle the completion of fulfillment of an item
	 * 
	 * @param messages
	 * 		A set of error messages emitted from the RMSDK following
     *		the completion of fulfillment
	 * @param bookUri
	 * 		A Uri to access this book
	 */
	public abstract void onFulfillmentFinished(Set<String> messages, Uri bookUri);
	
	/**
	 * Handle the case where the user has finished a joining accounts
	 * 
	 * @param messages
	 * 		A set of error messages emitted from the RMSDK following
     *		the completion of account-joining	 
	 */
	public abstract void onJoinAccountsFinished(Set<String> messages, Uri providerPickerUri);
}
