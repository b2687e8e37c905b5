/*
 * A batch of pins with its name, validity window, per-pin asset allowance, allowed package and
 * territories, plus an optional free asset selection. parse reads most fields with their current
 * value as the fallback.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjBatch extends Model {

	public String name;
	public String description;
	public Long availableAssetsPerPin;
	public Boolean autoAddFreeAssets;
	public String state;
	public Date beginAt;
	public Date endAt;
	public String packageAllowed;
	public String territories;
	/**
	 * The free asset selection, parsed from the nested "free_selection" object as a full AdjAsset.
	 */
	public AdjAsset freeSelection;

 
	@Override
	public void parse(JSONObject json) throws JSONException {
		super.parse(json);

		// This boolean, like freeSelection below, is read without the current value as a fallback
		// argument.
		autoAddFreeAssets = JsonHelper.optBoolean(json, "auto_add_free_assets");
		availableAssetsPerPin = JsonHelper.optLong(json, "available_assets_per_pin", availableAssetsPerPin);
		beginAt = JsonHelper.optDateTime(json, "begin_at", beginAt);
		description = JsonHelper.optString(json, "description", description);
		endAt = JsonHelper.optDateTime(json, "end_at", endAt);
		name = JsonHelper.optString(json, "name", name);
		packageAllowed = JsonHelper.optString(json, "package_allowed", packageAllowed);
		state = JsonHelper.optString(json, "state", state);
		territories = JsonHelper.optString(json, "territories", territories);

		freeSelection = JsonHelper.optModel(json, "free_selection", AdjAsset.class);
	}
}
