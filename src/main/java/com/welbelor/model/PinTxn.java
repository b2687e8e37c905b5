/*
 * A transaction record parsed from JSON, with its creation time formatted once and cached.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PinTxn extends Model {

	private String _formattedCreatedAt;

	public Date createdAt;
	public String description;
	public String name;
	public String pin;
	public String value;

	public void parse(JSONObject jsonObject) throws JSONException {
		super.parse(jsonObject);

		name = JsonHelper.optString(jsonObject, "name", name);
		pin = JsonHelper.optString(jsonObject, "pin", pin);
		value = JsonHelper.optString(jsonObject, "value", value);
		description = JsonHelper.optString(jsonObject, "description",
				description);
		createdAt = JsonHelper.optDateTime(jsonObject, "created_at", createdAt);
	}

	/**
	 * Formats createdAt in the default locale's short date and time style. The cache means later
	 * changes to createdAt are not reflected, and createdAt must be set on the first call.
	 */
	public String formattedCreatedAt() {
		if (_formattedCreatedAt == null) {
			final DateFormat shortDT = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT);
			_formattedCreatedAt = shortDT.format(createdAt);
		}

		return _formattedCreatedAt;
	}
}
