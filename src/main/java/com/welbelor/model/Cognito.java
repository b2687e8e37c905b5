/*
 * Reads the federated identity's identifier and token strings from JSON, on top of what the Model
 * base parses.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bruno Cognito model (federated identity).
 */
public class Cognito extends Model
{
  public String token;
  public String identifier;

  @Override
  public void parse(JSONObject json) throws JSONException
  {
    super.parse(json);
    identifier  = JsonHelper.optString(json, "identifier");
    token = JsonHelper.optString(json, "token");
  }
}
