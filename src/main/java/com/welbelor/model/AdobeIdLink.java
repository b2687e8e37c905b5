/*
 * Holds an email and password pair parsed from JSON and written back to JSON under the same two
 * keys; a null password, or the literal na, marks the link as user-managed.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AdobeIdLink extends Model {
  public String email;
  public String password;

  @Override
  public void parse(JSONObject json) throws JSONException {
    super.parse(json);

    email = JsonHelper.optString(json, "email");
    password = JsonHelper.optString(json, "password");
  }

  public boolean isUserManaged() {
    return  password == null || "na".equals(password);
  }

  public JSONObject toJSON() {
    JSONObject o = new JSONObject();
    try {
      o.put("email", email);
      o.put("password", password);
    } catch (JSONException e) {
      // JSON errors are rethrown unchecked, so callers need no try block.
      throw new IllegalArgumentException("Problem converting account data to JSONObject: " + e.getMessage(), e);
    }
    return o;
  }
}
