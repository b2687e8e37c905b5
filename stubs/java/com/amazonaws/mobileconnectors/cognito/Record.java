// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.cognito.Record (the Cognito sync service
// is replaced by a plain stand-in): one key of a dataset; a removed key keeps a null value until the
// next synchronize.
package com.amazonaws.mobileconnectors.cognito;

public class Record {
	private final String mKey;
	private final String mValue;
	private final boolean mModified;

	/**
	 * No sync count or dates, unlike the SDK.
	 */
	Record(String key, String value, boolean modified) {
		mKey = key;
		mValue = value;
		mModified = modified;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}

	public boolean isModified() {
		return mModified;
	}

	public boolean isDeleted() {
		return mValue == null;
	}

	@Override
	public String toString() {
		return mKey + "=" + mValue + (mModified ? " (modified)" : "");
	}
}
