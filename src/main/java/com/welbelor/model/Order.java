/*
 * Parses an order and exposes its access key.
 */
package com.welbelor.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Order extends Model {
    String accessKey;

    @Override
    public void parse(JSONObject jsonObject) throws JSONException {
        super.parse(jsonObject);

        // getString throws when access_key is missing, so parse fails instead of leaving the key
        // null.
        accessKey = jsonObject.getString("access_key");
    }

    public String getAccessKey() {
        return accessKey;
    }
}
