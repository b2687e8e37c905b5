/*
 * Base class for models synced by a UUID. Subclasses supply toJSON, and toSyncJson adds
 * "sync_uuid" to that output. Both equals and hashCode rely on ensureSyncUuid, which assigns an ID
 * on first use, so comparing or hashing a model can set its syncUuid.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncModel extends Model {

	public String syncUuid;
	
	@Override
	public void parse(JSONObject json) throws JSONException {
		super.parse(json);
		syncUuid = JsonHelper.optString(json, "sync_uuid");
	}

	
	public abstract JSONObject toJSON();
	
	
	public String toSyncJson() {
		JSONObject json = toJSON();
		ensureSyncUuid();
		try {
			json.put("sync_uuid", syncUuid);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Could not set sync_uuid", e);
		}
		return json.toString();
	}


	/**
	 * Reuses the numeric id when there is one, so a saved record keeps a predictable ID; otherwise
	 * it picks a random UUID, which then stays fixed.
	 */
	public String ensureSyncUuid() {
		if (syncUuid == null) {
			if (id != null) {
				syncUuid = id.toString();
			} else {
				syncUuid = UUID.randomUUID().toString();
			}
		}
		return syncUuid;
	}
	
	
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other == this) {
			result = true;
		} else if (other != null && getClass() == other.getClass()) {
			String myUUID = ensureSyncUuid();
			String otherUUID = ((SyncModel)other).ensureSyncUuid();
			result = (otherUUID != null && myUUID != null && otherUUID.equals(myUUID)); 
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		String myUUID = ensureSyncUuid();
		return myUUID.hashCode();
	}
}
