/*
 * Holds one territory's price row for an asset, read from JSON.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TerrPrice extends Model {

    public String territory;
    public String agency;
    public Double sellingPrice;
    public Double suggestedPrice;
    public String currency;
    public Long assetId;


    /**
     * Unlike the other models here, this does not call super.parse, so fields the base Model reads
     * are left unset.
     */
    @Override
    public void parse(JSONObject json) throws JSONException {
        territory = JsonHelper.optString(json, "territory");
        agency = JsonHelper.optString(json, "agency");
        sellingPrice = JsonHelper.optDouble(json, "selling_price");
        suggestedPrice = JsonHelper.optDouble(json, "suggested_price");
        currency = JsonHelper.optString(json, "currency");
        assetId = JsonHelper.optLong(json, "asset_id");
    }
    
}
