/*
 * Records a purchase attempt: parse fills it from a server JSON object and toJSON writes it back
 * out. When it parses, most fields pass their own current value as the fallback, so keys that are
 * absent need not blank out values already set. toJSON writes the product, price, state and
 * receipt fields, but not order_id or account_id, which are only read in, and it adds offer_id
 * only when one is set. A JSONException while building is rethrown as an IllegalArgumentException.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseAudit extends Model {

	public String type;
	public String name;
	public String productId;
	public String editionUuid;
	public String state;
	public String errorDescription;
	public Long orderId;
	public Long accountId;
	public Double amount;
	public String currency;
	public String base64Data;
	public String signature;
	public Long offerId;

	@Override
	public void parse(JSONObject json) throws JSONException {
		super.parse(json);
		type = JsonHelper.optString(json, "type", type);
		accountId = JsonHelper.optLong(json, "account_id", accountId);
		orderId = JsonHelper.optLong(json, "order_id", orderId);
		state = JsonHelper.optString(json, "state", state);
		errorDescription = JsonHelper.optString(json, "error_description", errorDescription);
		productId = JsonHelper.optString(json, "product_id", productId);
		name = JsonHelper.optString(json, "name", name);
		editionUuid = JsonHelper.optString(json, "edition_uuid", editionUuid);
		// Unlike the other fields, amount is read without passing its current value as a fallback.
		amount = JsonHelper.optDouble(json, "amount");
		currency = JsonHelper.optString(json, "currency", currency);
		offerId = JsonHelper.optLong(json, "offer_id", offerId);
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("edition_uuid", editionUuid);
			json.put("product_id", productId);
			json.put("name", name);
			json.put("state", state);
			json.put("error_description", errorDescription);
			// With org.json, putting a null value removes the key, so fields that are null are
			// left out of the output.
			json.put("amount", amount);
			json.put("currency", currency);
			json.put("base64_data", base64Data);
			json.put("signature", signature);
			if (offerId != null) {
				json.put("offer_id", offerId);
			}
			return json;
		} catch (JSONException e) {
			throw new IllegalArgumentException("Problem converting data to JSONObject: " + e.getMessage(), e);
		}
	}
	
}
