/*
 * Exception for a non-2xx HTTP response, keeping the status code, the response body and an
 * optional error list. The message is built as body or joined errors, two spaces, then the code in
 * brackets, for example "oops  [404]". Helper predicates test common status codes, and
 * isPayviaError turns a trailing "PV" code in the body into readable text.
 */
package com.welbelor.util;

import android.text.TextUtils;

import com.welbelor.core.CarrierBillingController;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestException extends Exception {
	private static final long serialVersionUID = -20120213L;
	private int statusCode;
	private String body;
	private List<String> errors;
	/**
	 * Null until isPayviaError first matches; after that it also makes later isPayviaError calls
	 * return true without rerunning the pattern.
	 */
	String humanizedPvError;
	
	
	public RestException(int statusCode, String body) {
		super(body + "  [" + statusCode + "]");
		this.statusCode = statusCode;
		this.body = body;
	}
	
	public RestException(int statusCode, String body, List<String> errors) {
		// The message lists the errors, e.g. ["a", "b"] with 400 gives "a, b  [400]", while
		// getBody still returns the raw body.
		super(TextUtils.join(", ", errors) + "  [" + statusCode + "]");
		this.statusCode = statusCode;
		this.body = body;
		this.errors = errors;
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}

	public List<String> getErrors() {
		return errors;
	}

	public boolean isItemNotFound() {
		return statusCode == 404;
	}
	
	public boolean isUnauthorized() {
		return statusCode == 401;
	}
	
	public boolean isBadRequest() {
		return statusCode == 400;
	}
	
	public boolean isPayviaError() {
		if (body == null) {
			return false;
		} else if (humanizedPvError != null) {
			return true;
		} else {
			// The pattern must match the whole body and capture the digits at its very end, so
			// "Declined PV12" yields "12", while "PV12 declined" does not match.
			Pattern payviaPatther = Pattern.compile(".*PV(\\d+)$");
			Matcher matcher = payviaPatther.matcher(body);

			if (matcher.matches()) {
				String code = matcher.group(1);
				humanizedPvError = CarrierBillingController.humanizePayviaError(code);

				// When CarrierBillingController has no text for the code, the full body is used as
				// the readable message.
				if (humanizedPvError == null) {
					humanizedPvError = body;
				}

				return true;
			} else {
				return false;
			}
		}
	}
	
	public String getHumanizedPvError() {
		return humanizedPvError;
	}
}
