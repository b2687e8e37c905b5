package com.welbelor.rmsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * An RMSDK operation (activation, fulfilment) that ended with errors; getErrors() holds the RMSDK
 * error strings (an ArrayList copy, as DownloadService passes it on in a notice).
 */
public class RMException extends RuntimeException {
	private static final long serialVersionUID = 20150101L;
	private final List<String> errors;

	public RMException(String message, List<String> errors) {
		// A message "activation" with errors [a, b] gives "activation: [a, b]". A null list throws
		// NullPointerException at the copy.
		super(message + ": " + errors);
		this.errors = new ArrayList<String>(errors);
	}

	public List<String> getErrors() {
		return errors;
	}
}
