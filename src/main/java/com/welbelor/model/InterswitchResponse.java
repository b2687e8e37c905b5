/*
 * Wraps a payment result read from JSON: a type string classified by four predicates, and a
 * description that serves as the string form.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class InterswitchResponse extends Model {
	public String type;
	public String description;
	public String txnRef;
	public String paymentRef;
	
	public void parse(JSONObject data) throws JSONException {
		super.parse(data);
		
		this.type = JsonHelper.optString(data, "type");
		this.description = JsonHelper.optString(data, "description");
		this.txnRef = JsonHelper.optString(data, "txn_ref");
		this.paymentRef = JsonHelper.optString(data, "payment_ref");
	}
	
	public String toString() {
		return description;
	}

	/**
	 * The predicates compare constant-first, so a null type makes all four return false instead of
	 * throwing. A type outside the four values also matches none.
	 */
	public boolean isSuccess() {
		return "success".equals(type);
	}
	
	public boolean isRetry() {
		return "bad_input".equals(type);
	}
	
	public boolean isCancel() {
		return "cancel".equals(type);
	}
	
	public boolean isFailure() {
		return "failure".equals(type);
	}
}
