/*
 * Holds a phone-number entry with its carrier id and nested carrier model, parsed from JSON.
 */
package com.welbelor.model;

import android.telephony.PhoneNumberUtils;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Mdn extends Model {
	public String msisdn;
	public Long carrierId;
	public Carrier carrier;
	public Boolean active;
	
	public void parse(JSONObject data) throws JSONException {
		super.parse(data);
		
		this.msisdn = JsonHelper.optString(data, "msisdn");
		this.carrierId = JsonHelper.optLong(data, "carrier_id");
		this.carrier = JsonHelper.optModel(data, "carrier", Carrier.class);
	}
	
	@Override
	public String toString() {
		
		// Formats the stored number with the platform's phone-number formatting for display.
		return PhoneNumberUtils.formatNumber(msisdn);
	}
}
