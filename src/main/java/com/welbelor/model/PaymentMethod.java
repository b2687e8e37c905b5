/*
 * Card payment method read from a response and written back for a request. parse fills the card,
 * billing and timestamp fields. toJSON sends only the card number, code, expiry and billing
 * fields, leaving out type, state and timestamps.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod extends Model {

    public String billingAddress;
    public String billingCity;
    public String billingState;
    public String billingZip;
    public String cardCode;
    public String cardType;
    public String ccNumber;
    public Date createdAt;
    public String expireMm;
    public String expireYy;

    public String state;
    public Date updatedAt;

    @Override
    public void parse(JSONObject jsonObject) throws JSONException {
        super.parse(jsonObject);

        // Unlike Offer.parse, no current value is passed, so each field takes whatever the
        // two-argument helper returns on every parse.
        cardType = JsonHelper.optString(jsonObject, "card_type");
        state = JsonHelper.optString(jsonObject, "state");
        ccNumber = JsonHelper.optString(jsonObject, "cc_number");
        cardCode = JsonHelper.optString(jsonObject, "card_code");
        expireMm = JsonHelper.optString(jsonObject, "expire_mm");
        expireYy = JsonHelper.optString(jsonObject, "expire_yy");
        billingAddress = JsonHelper.optString(jsonObject, "billing_address");
        billingCity = JsonHelper.optString(jsonObject, "billing_city");
        billingState = JsonHelper.optString(jsonObject, "billing_state");
        billingZip = JsonHelper.optString(jsonObject, "billing_zip");
        createdAt = JsonHelper.optDateTime(jsonObject, "created_at");
        updatedAt = JsonHelper.optDateTime(jsonObject, "updated_at");
    }

    /**
     * org.json drops keys whose value is null, so unset fields are simply absent. A JSONException
     * is rewrapped as unchecked.
     */
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put("cc_number", ccNumber);
            o.put("card_code", cardCode);
            o.put("expire_mm", expireMm);
            o.put("expire_yy", expireYy);
            o.put("billing_address", billingAddress);
            o.put("billing_city", billingCity);
            o.put("billing_state", billingState);
            o.put("billing_zip", billingZip);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Problem converting account data to JSONObject: " + e.getMessage(), e);
        }
        return o;
    }
}
