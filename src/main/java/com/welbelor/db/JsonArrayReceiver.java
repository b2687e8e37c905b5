/*
 * Callback receiving each inner JSON array passed by JsonHelper.eachArray.
 */
package com.welbelor.db;

import org.json.JSONArray;

public interface JsonArrayReceiver {
    public void onJSONArray(JSONArray jsonObj);
}
