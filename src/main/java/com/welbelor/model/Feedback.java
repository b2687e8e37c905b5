/*
 * Carries a feedback message with its account, subject, body and reply details. parse reads these
 * from snake_case JSON and toJSON writes the same five keys back; the base id and lock_version are
 * not written.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback extends Model {
	public Long accountId; 
	public String subject;
	public String message;
	public String replyType;
	public String replyTo;
	
	public void parse(JSONObject data) throws JSONException {
		super.parse(data);
		this.accountId = JsonHelper.optLong(data, "account_id");
		this.subject = JsonHelper.optString(data, "subject");
		this.message = JsonHelper.optString(data, "message");
		this.replyType = JsonHelper.optString(data, "reply_type");
		this.replyTo = JsonHelper.optString(data, "reply_to");
	}
	
	/**
	 * JSONObject.put with a null value removes the key, so unset fields are left out of the
	 * result. A JSONException is rethrown unchecked.
	 */
	public JSONObject toJSON() {
		try {
			JSONObject data = new JSONObject();
			data.put("account_id", accountId);
			data.put("subject", subject);
			data.put("message", message);
			data.put("reply_type", replyType);
			data.put("reply_to", replyTo);
			
			return data;
		}
		catch(JSONException e) {
			throw new IllegalArgumentException("Problem converting account data to JSONObject: "+e.getMessage(), e);
		}
	}
}
