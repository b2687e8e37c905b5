/*
 * Callback receiving each JSON object passed by JsonHelper.each.
 */
package com.welbelor.db;

import org.json.JSONObject;

public interface JsonReceiver {
    public void onJSONObject(JSONObject jsonObj);
}
