/*
 * Reads a coupon's promotional HTML and its numeric amount from JSON, and toString returns that
 * HTML text.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bruno Coupon model.
 */
public class Coupon extends Model
{
  public String promoHtml;
  public Double amount;

  @Override
  public void parse(JSONObject json) throws JSONException
  {
    super.parse(json);

    promoHtml = JsonHelper.optString(json, "promo_html");
    amount = JsonHelper.optDouble(json, "amount");
  }
  
  @Override
  public String toString()
  {
    return promoHtml;
  }
}
