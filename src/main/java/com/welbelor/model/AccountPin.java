/*
 * A pin held by an account, read from JSON by parse. Each field is read with its current value as
 * the fallback argument. The balance is kept as a String, not a number.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPin extends Model {

	public String state;
	public Long pinId;
	public String pin;
	public String data;

	/**
	 * This is a String here, while Account and AccountCoupon hold their balances as Double.
	 */
	public String balance;
	public Date redeemedAt;

	public String name;

	public String dataToHuman;
	

	/********************
	 *	SETTERS
	 */

	@Override
	public void parse(JSONObject json) throws JSONException {
		// Base Model fields are parsed before the pin-specific keys.
		super.parse(json);

		state = JsonHelper.optString(json, "state", state);
		pinId = JsonHelper.optLong(json, "pin_id", pinId);
		pin = JsonHelper.optString(json, "pin", pin);
		data = JsonHelper.optString(json, "data", data);
		balance = JsonHelper.optString(json, "balance", balance);
		redeemedAt = JsonHelper.optDateTime(json, "redeemed_at", redeemedAt);
		name = JsonHelper.optString(json, "name", name);
		dataToHuman = JsonHelper.optString(json, "data_to_human", dataToHuman);
	}

}
