/*
 * A coupon attached to an account, built by parse from one entry of the array shown below. Each
 * entry carries its state, its activation and expiry dates, and an optional balance and currency.
 * The nested coupon object becomes a Coupon model via JsonHelper.optModel.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * [
    {
        "id":        1,
        "state":     "offered",
            "coupon": {
            "id":       2,
            "value":    "THISISNTFREE",
            "scope":    "FreeCloudStorage",
            "program":  "silver-excellence"
        }
    },
    {
        "id":        1,
        "state":     "active",
        "use_balance_before": 2,
        "coupon": {
            "id":       2,
            "value":    "THISISNTFREE",
            "scope":    "FreeCloudStorage",
            "program":  "silver-excellence"
        }
    }
   ]
*/
public class AccountCoupon extends Model {

	public Date activateBefore;
	public Date activatedAt;
	public Double balance;
	public String currency;
	public Date offeredAt;
	public String state;
	public Date useBalanceBefore;

	public Coupon coupon;

	/********************
	 *	SETTERS
	 */

	public void parse(JSONObject json) throws JSONException {
		// The base Model parse runs first, so the entry's own "id" is handled there and not in
		// this method.
		super.parse(json);
		
		activateBefore = JsonHelper.optDateTime(json, "activate_before");
		activatedAt = JsonHelper.optDateTime(json, "activated_at");
		balance = JsonHelper.optDouble(json, "balance");
		currency = JsonHelper.optString(json, "currency");
		offeredAt = JsonHelper.optDateTime(json, "offered_at");
		state = JsonHelper.optString(json, "state");
		useBalanceBefore = JsonHelper.optDateTime(json, "use_balance_before");

		// The nested "coupon" object is parsed into its own Coupon model, not flattened into this
		// entry.
		coupon = JsonHelper.optModel(json, "coupon", Coupon.class);
	}


	/********************
	 *	GETTERS
	 */

	@Override
	public String toString() {
		// The text is taken from the nested coupon alone, so this entry's state, dates and balance
		// never show in it.
		return coupon.toString();
	}
}
