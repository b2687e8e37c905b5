/*
 * Holds an access-code entry with its name, cover URL and target URL, parsed from JSON.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Gallup extends Model {
	public String accessCode;
	public String name;
	public String coverUrl;
	public String targetUrl;
	
	public void parse(JSONObject data) throws JSONException {
		super.parse(data);
		this.accessCode = JsonHelper.optString(data, "access_code");
		this.name = JsonHelper.optString(data, "name");
		this.coverUrl = JsonHelper.optString(data, "cover_url");
		this.targetUrl = JsonHelper.optString(data, "target_url");
	}
	
	/**
	 * Only access_code is written. A null code leaves the object empty, because put with a null
	 * value removes the key.
	 */
	public JSONObject toJSON() {
		try {
			JSONObject data = new JSONObject();
			data.put("access_code", accessCode);
			
			return data;
		}
		catch(JSONException e) {
			throw new IllegalArgumentException("Problem converting account data to JSONObject: "+e.getMessage(), e);
		}
	}
}
