/*
 * Holds an end-user licence agreement's text, read from the optional body_text field after the
 * base id fields.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Eula extends Model {
	public String bodyText;
	
	@Override
	public void parse(JSONObject json) throws JSONException {
		super.parse(json);		
		this.bodyText = JsonHelper.optString(json, "body_text");
	}
}
