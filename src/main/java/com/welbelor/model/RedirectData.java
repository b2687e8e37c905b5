/*
 * Holds a redirect target and its cookies parsed from JSON; toString returns just the location, so
 * the object can stand in wherever that string is wanted.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RedirectData extends Model {

	public String location;
	public String cookies;
	

	@Override
	public void parse(JSONObject json) throws JSONException {
		super.parse(json);
		location = JsonHelper.optString(json, "location");
		cookies = JsonHelper.optString(json, "cookies");
	}


	@Override
	public String toString() {
		return location;
	}
	
}
