/*
 * Reads a redeem response whose "type" string picks the model class used to parse the "row"
 * object. Only the field matching that type is assigned; the others keep their previous values,
 * and a type not listed here sets none of them.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemResult extends Model {

    public String type;
    public AccountPin accountPin;
    public AdjAccountPin adjAccountPin;
    public Discount discount;

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        type = JsonHelper.optString(json, "type", type);
        if ("Adjustments::AccountPin".equals(type)) {
            adjAccountPin = (AdjAccountPin) JsonHelper.optModel(json, "row", AdjAccountPin.class);
        } else if ("AccountPin".equals(type)) {
            accountPin = (AccountPin) JsonHelper.optModel(json, "row", AccountPin.class);
        }  else if ("Discount::Account".equals(type)) {
            discount = (Discount) JsonHelper.optModel(json, "row", Discount.class);
        }
    }
}
