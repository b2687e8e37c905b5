/*
 * An account model that is filled from server JSON by parse and serialized by toJSON for sending
 * back. The two sides are not symmetric. parse reads balances, coupons, payment method, pin type
 * and status flags, while toJSON writes registration fields such as deviceKey, password and
 * mergeAccountId, which parse never sets, so callers assign them before serializing. The getters
 * derive anonymity, Adobe ownership and billing choices from the parsed fields. The newsletters
 * list is shared by parse, toJSON and the add/delete helpers.
 */
package com.welbelor.model;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.db.JsonHelper;
import com.welbelor.util.Theme;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends Model {

	public String accessKey;
	public String country;

	public Double balance;
	public Double couponBalance;
	public List<AccountCoupon> offeredCoupons;
	public List<AccountCoupon> activeCoupons;

	public Boolean anonymous;
	public String email;
	public String firstName;
	public String lastName;
	public String password;

	public PaymentMethod paymentMethod;
	public PinType defaultPinType;

	public String adobeEmail;
	public String adobePassword;
	public Boolean adobeGenerated;

	public Long eulaAcceptedId;
	public Date eulaAcceptedAt;

	/**
	 * matches() is used on this pattern, so the whole email must fit it, not just a part of it.
	 */
	Pattern ANONYMOUS_MATCHER = Pattern.compile("anonymous_.*@bookvendor\\.example");

	public JSONObject preferences;

	// merged
	public Long mergedCount;

	// registration
	public String deviceKey;
	public Long mergeAccountId;

	// autoload
	public Boolean autoCreate;	// when set, sends auto_create to the backend
	/**
	 * Unlike most fields, parse passes this field's current value as the fallback argument when
	 * reading auto_item_count.
	 */
	Long autoItemCount;	// number of items auto-loaded on this account
	public String subLevel;


	/********************
	 *	SETTERS
	 */
	public void parse(JSONObject json) throws JSONException {
		// The base Model fields are parsed first, then this class's own keys.
		super.parse(json);

		accessKey = JsonHelper.optString(json, "access_key");
		country = JsonHelper.optString(json, "country");

		balance = JsonHelper.optDouble(json, "balance");
		couponBalance = JsonHelper.optDouble(json, "coupon_balance");
		offeredCoupons = JsonHelper.optArray(json, "offered_coupons", AccountCoupon.class);
		activeCoupons = JsonHelper.optArray(json, "active_coupons", AccountCoupon.class);

		email = JsonHelper.optString(json, "email");
		firstName = JsonHelper.optString(json, "first_name");
		lastName = JsonHelper.optString(json, "last_name");
		anonymous = JsonHelper.optBoolean(json, "anonymous");
		adobeEmail = JsonHelper.optString(json, "adobe_email");
		adobePassword = JsonHelper.optString(json, "adobe_password");
		adobeGenerated = JsonHelper.optBoolean(json, "adobe_generated");
		eulaAcceptedId = JsonHelper.optLong(json, "eula_accepted_id");
		eulaAcceptedAt = JsonHelper.optDateTime(json, "eula_accepted_at");
		// org.json's optJSONObject yields null when the key is absent or holds something other
		// than an object.
		preferences = json.optJSONObject("preferences");
		mergedCount = JsonHelper.optLong(json, "merged_count");
		paymentMethod = JsonHelper.optModel(json, "active_payment_method", PaymentMethod.class);
		autoItemCount = JsonHelper.optLong(json, "auto_item_count", autoItemCount);
		subLevel = JsonHelper.optString(json, "sub_level");
		defaultPinType = JsonHelper.optModel(json, "default_pin_type", PinType.class);

		// The list is replaced wholesale from the JSON, discarding any local add/delete changes
		// made before this call.
		newsletters = JsonHelper.optStringArray(json, "newsletters");
	}

	public JSONObject toJSON() {
		// org.json drops a key when put is given a null value, so unset fields are simply left out
		// of the object.
		JSONObject object = new JSONObject();
		try {
			object.put("device_key", deviceKey);
			object.put("email", email);
			object.put("first_name", firstName);
			object.put("last_name", lastName);
			object.put("password", password);
			object.put("adobe_email", adobeEmail);
			object.put("adobe_password", adobePassword);
			object.put("eula_accepted_id", eulaAcceptedId);
			object.put("eula_accepted_at", eulaAcceptedAt);
			object.put("preferences", preferences);
			object.put("merge_account_id", mergeAccountId);
			object.put("country", country);
			// auto_create is sent only when the flag is true; null and false both omit the key.
			if( autoCreate!=null && autoCreate ) object.put("auto_create", true );

 			// An empty list sends no newsletters key at all, the same as a null list.
 			if( newsletters!=null && !newsletters.isEmpty() ) {
				object.put("newsletters", new JSONArray(newsletters) );
			}

			return object;
		} catch (JSONException e) {
			// The checked JSONException is rethrown unchecked, so callers of toJSON need no try
			// block.
			throw new IllegalArgumentException("Problem converting account data to JSONObject: " + e.getMessage(), e);
		}
	}

	/********************
	 *	GETTERS
	 */

	public boolean isUserManagedAdobe() {
		// an explicit adobeGenerated flag wins; otherwise only a non-generated adobe email counts as user managed
		boolean userManaged = true;
		
		// Examples: flag null with an email ending in "@readerhost.example" gives false; flag
		// false with a null email gives true; flag true gives false regardless of email.
		if (adobeGenerated == null) {
			if (adobeEmail == null) {
				userManaged = false;
			} else if (adobeEmail.endsWith("@readerhost.example")) {
				userManaged = false;
			}
		} else if (adobeGenerated) {
			userManaged = false;
		}

		return userManaged;
	}

	public boolean isAnonymous() {
		// An explicit flag wins; otherwise no accepted EULA or an anonymous-style email counts. A
		// null email is not anonymous-style.
		return (anonymous != null) ? anonymous : (eulaAcceptedId == null || (email != null && ANONYMOUS_MATCHER.matcher( email ).matches()));
	}

	public String getPlayStoreCurrency() {
		return com.welbelor.util.Country.getPlayStoreCurrency(country);
	}


	/**
	 * Returns string resource ids in a fixed order: interswitch, self, then play. Self is always
	 * on, so the array is never empty. ArrayUtils.add returns a new array each time. Example:
	 * interswitch off and Play on gives [billing_method_self, billing_method_play].
	 */
	public int[] getAvailableBillingMethods() {

		boolean allow_interswitch = Theme.getInstance().enableInterswitch();
		boolean allow_self = true;
		boolean allow_play = Application.isGooglePlayEnabled();

		int[] options = new int[0];
		if( allow_interswitch ) 	{ options = ArrayUtils.add(options, R.string.billing_method_interswitch); }
		if( allow_self ) 			{ options = ArrayUtils.add(options, R.string.billing_method_self); }
		if( allow_play ) 			{ options = ArrayUtils.add(options, R.string.billing_method_play); }

		return options;
	}


	//
	// Newsletter Management
	//
	public List<String> newsletters;

	/**
	 * This is false for a null id or a list that was never set, instead of throwing.
	 */
	public boolean hasNewsletter(String id) {
		return id!=null && newsletters!=null && newsletters.contains(id);
	}

	/**
	 * The list is created lazily on first add, and an id already present is not added again.
	 */
	public void addNewsletter(String id) {
		if(newsletters==null) newsletters = new ArrayList<String>();
		if(!hasNewsletter(id)) newsletters.add(id);
	}

	/**
	 * remove drops the matching entry if present; it does nothing when the id is absent or the
	 * list is null.
	 */
	public void deleteNewsletter(String id) {
		if(newsletters!=null) newsletters.remove(id);
	}

	/**
	 * A null count, as well as zero, counts as having no auto-loaded items.
	 */
	public boolean hasAutoLoadItems() {
		return autoItemCount != null && autoItemCount > 0;
	}
}
