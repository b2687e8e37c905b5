/*
 * A Throwable carrying an optional message and cause, adding no state of its own.
 */
package com.welbelor.util;

public class StackDump extends Throwable {
	/** unique identifier for serialization **/
	private static final long serialVersionUID = 20140217L;

	public StackDump() {
	}

	public StackDump(String detailMessage) {
		super(detailMessage);
	}

	public StackDump(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
