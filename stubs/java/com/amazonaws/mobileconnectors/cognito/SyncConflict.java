// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.cognito.SyncConflict (the Cognito sync
// service is replaced by a plain stand-in, which applies nothing remote and so raises no conflicts).
package com.amazonaws.mobileconnectors.cognito;

public class SyncConflict {
	private final Record mRemoteRecord;
	private final Record mLocalRecord;

	public SyncConflict(Record remoteRecord, Record localRecord) {
		mRemoteRecord = remoteRecord;
		mLocalRecord = localRecord;
	}

	public Record getRemoteRecord() {
		return mRemoteRecord;
	}

	public Record getLocalRecord() {
		return mLocalRecord;
	}

	public Record resolveWithRemoteRecord() {
		return new Record(mRemoteRecord.getKey(), mRemoteRecord.getValue(), false);
	}
}
