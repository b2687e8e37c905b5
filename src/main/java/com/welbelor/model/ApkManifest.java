/*
 * Parses a release description of the app from JSON into public fields: version, description, a
 * required flag, a URL, the package name, the release date and a checksum.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkManifest extends Model {
  public String version;
  public String description;
  public Boolean required;
  public String url;
  public String androidPackage;
  public Date releaseDate;
  public String checkSum;
  
  @Override
  public void parse(JSONObject json) throws JSONException {
    super.parse(json);
    
    version = JsonHelper.optString(json, "version");
    description = JsonHelper.optString(json, "description");
    required = JsonHelper.optBoolean(json, "required");
    url = JsonHelper.optString(json, "url");
    // The JSON keys differ from the field names here and below: package, release_date and
    // check_sum.
    androidPackage = JsonHelper.optString(json, "package");
    releaseDate = JsonHelper.optDateTime(json, "release_date");
    checkSum = JsonHelper.optString(json, "check_sum");
  }
}
