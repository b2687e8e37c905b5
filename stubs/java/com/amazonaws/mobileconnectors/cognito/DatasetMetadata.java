// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.cognito.DatasetMetadata (the Cognito sync
// service is replaced by a plain stand-in that keeps datasets on the device).
package com.amazonaws.mobileconnectors.cognito;

public class DatasetMetadata {
	private final String mDatasetName;

	/**
	 * Holds only the name, unlike the SDK.
	 */
	DatasetMetadata(String datasetName) {
		mDatasetName = datasetName;
	}

	public String getDatasetName() {
		return mDatasetName;
	}

	@Override
	public String toString() {
		return mDatasetName;
	}
}
