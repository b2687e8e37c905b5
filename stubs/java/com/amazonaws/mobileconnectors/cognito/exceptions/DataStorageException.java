// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException
// (the Cognito sync service is replaced by a plain stand-in): a failure of the dataset store.
package com.amazonaws.mobileconnectors.cognito.exceptions;

/**
 * Extends RuntimeException directly; the SDK's extends AmazonClientException.
 */
public class DataStorageException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataStorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
