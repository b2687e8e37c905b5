/*
 * Parses a carrier's name, code, logo URLs, terms and a flat map of string parameters from JSON.
 * It then answers which logo to show and whether a ZIP parameter is required.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bruno Carrier model.
 */
public class Carrier extends Model
{
  public String name;
  public String code;
  public String logoUrl;
  public String logoUrlLarge;
  public String fullTerms;
  public Map<String, String> params;

  @Override
  public void parse(JSONObject json) throws JSONException
  {
    super.parse(json);

    name          = JsonHelper.optString(json, "name");
    code          = JsonHelper.optString(json, "code");
    logoUrl       = JsonHelper.optString(json, "logo_url");
    logoUrlLarge  = JsonHelper.optString(json, "logo_url_large");
    fullTerms     = JsonHelper.optString(json, "full_terms");

    // Each key of the nested params object is copied with its string value. Without params the
    // field becomes an immutable empty map, so it isn't null after parse.
    if (json.has("params")) {
      JSONObject subObject = json.getJSONObject("params");
      params = new HashMap<String, String>();
      for ( Iterator<? > i = subObject.keys(); i.hasNext(); ) {
        String param = (String)i.next();
        params.put(param, subObject.getString(param));
      }
    }
    else {
      params = Collections.emptyMap();
    }
  }
  
  @Override
  public String toString()
  {
    return name;
  }

  public String getBestLogoUrl()
  {
    // Prefers the large logo and falls back to logoUrl, which may itself be null.
    if (logoUrlLarge != null)
      return logoUrlLarge;
    else
      return logoUrl;
  }

  public boolean needsZip()
  {
    // Only the presence of the ZIP key matters, not its value.
    return params != null && params.containsKey("ZIP");
  }

}
