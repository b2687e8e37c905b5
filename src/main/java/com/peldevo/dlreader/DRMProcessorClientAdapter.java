package com.peldevo.dlreader;

import android.net.Uri;

import java.util.Set;

/**
 * This utility class is designed so that you don't have to implement a
 * {@link DRMProcessorClientListener} if you don't want to.
 */
public class DRMProcessorClientAdapter implements DRMProcessorClientListener {

	@Override
	public void onActivationFinished(Set<String> messages) {
		// Do nothing
	}

	@Override
	public void onDeactivationFinished(Set<String> messages) {
		// Do nothing
	}

	@Override
	public void onFulfillmentFinished(Set<String> messages, Uri bookUri) {
		// Do nothing
	}

	@Override
	public void onJoinAccountsFinished(Set<String> messages, Uri providerPickerUri) {
		// Do nothing
	}

}
