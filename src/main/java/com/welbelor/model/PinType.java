/*
 * Describes a kind of pin credit, either parsed from JSON or taken from the built-in MEDIA_CREDIT
 * default.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PinType extends Model {
	public static final PinType MEDIA_CREDIT;

	public String dataUnitName; // "credit"
	public Double dollarToData; // # Data Credits/Pins Buys US$1.00
	public String name; // "Credit"
	public String surchargeCurrency;
	public Double surchargeDollars;

	static {
		// At 5.0 credits per US dollar with no surcharge, US$2.00 buys 10 credits.
		MEDIA_CREDIT = new PinType();
		MEDIA_CREDIT.dollarToData = 5.0;
		MEDIA_CREDIT.surchargeDollars = 0.0;
		MEDIA_CREDIT.surchargeCurrency = "USD";
		MEDIA_CREDIT.dataUnitName = "credit";
		MEDIA_CREDIT.name = "Credit";
	}

	/**
	 * Does not call super.parse, so the inherited Model fields stay unset; only these five keys
	 * are read.
	 */
	public void parse(JSONObject jsonObject) throws JSONException {
		dollarToData = JsonHelper.optDouble(jsonObject, "dollar_to_data");
		surchargeDollars = JsonHelper.optDouble(jsonObject, "surcharge_dollars");
		surchargeCurrency = JsonHelper.optString(jsonObject, "surcharge_currency");
		dataUnitName = JsonHelper.optString(jsonObject, "data_unit_name");
		name = JsonHelper.optString(jsonObject, "name");
	}
}
